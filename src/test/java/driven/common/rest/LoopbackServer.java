/*
 * Test HTTP servers that bind to loopback. start binds and starts a server for a handler. url
 * turns its bound port into a base URL. answer writes a status and a UTF-8 body for one exchange.
 * answering combines start and answer into a server that gives every request the same reply, which
 * the failover tests use for their hosts.
 */
package driven.common.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 and an ephemeral port, for tests. */
public class LoopbackServer
  {
  public static HttpServer start( HttpHandler handler ) throws IOException
    {
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
    HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), 0 ), 0 );
    // The root context matches every path, so requests such as "/x" reach the handler.
    server.createContext( "/", handler );
    server.start();

    return server;
    }

  public static String url( HttpServer server )
    {
    // Reads the port the server actually bound, since start asked for port 0.
    return "http://127.0.0.1:" + server.getAddress().getPort();
    }

  public static void answer( HttpExchange exchange, int status, String body ) throws IOException
    {
    byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
    // For HttpServer, -1 means no body follows, while 0 would mean a chunked body of unknown
    // length; an empty body therefore sends -1.
    exchange.sendResponseHeaders( status, bytes.length == 0 ? -1 : bytes.length );

    // Closing the response body ends the exchange, so the try block is needed even for an empty
    // body.
    try( OutputStream output = exchange.getResponseBody() )
      {
      output.write( bytes );
      }
    }

  /** answers every request with the status and body */
  public static HttpServer answering( final int status, final String body ) throws IOException
    {
    return start( new HttpHandler()
      {
      @Override
      public void handle( HttpExchange exchange ) throws IOException
        {
        answer( exchange, status, body );
        }
      } );
    }
  }
