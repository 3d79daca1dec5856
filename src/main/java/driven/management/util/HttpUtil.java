package driven.management.util;

import driven.management.rest.HandshakeData;

import org.slf4j.Logger;

public class HttpUtil
  {
  /**
   * A 5xx code means the server is down or failing, so the caller fails over; any lower code comes
   * from a live server.
   */
  public static boolean httpCodeShowsServerIsAvailable( int code )
    {
    // E.g. 404 counts as available, 500 and 503 do not.
    return code < 500;
    }

  /**
   * Logs the server's handshake message at its priority: ERROR, WARN, or INFO for any other.
   */
  public static void logHandshakeAtLevel( HandshakeData handshakeData, Logger logger )
    {
    if( !handshakeData.hasMessage() )
      return;

    // Error is tested first, so a message marked both error and warning logs at ERROR. Without a
    // message nothing is logged.
    if( handshakeData.isError() )
      logger.error( "server: {}", handshakeData.getMessageBody() );
    else if( handshakeData.isWarning() )
      logger.warn( "server: {}", handshakeData.getMessageBody() );
    else
      logger.info( "server: {}", handshakeData.getMessageBody() );
    }
  }
