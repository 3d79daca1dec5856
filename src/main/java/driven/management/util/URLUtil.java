package driven.management.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtil
  {
  /**
   * A letter, then letters, digits, '+', '.' or '-', up to the first colon. This means
   * "host:50060" matches with scheme "host".
   */
  private static final Pattern SCHEME = Pattern.compile( "^([a-zA-Z][a-zA-Z0-9+.-]*):" );

  /**
   * Prefixes "http://" when the address has no scheme, e.g. "host:50060" becomes
   * "http://host:50060". Null and "" are returned unchanged.
   */
  public static String fixMissingHttpProtocol( String url )
    {
    // Checks for "://" rather than SCHEME, because SCHEME would take "host:50060" as having the
    // scheme "host" and leave it without a prefix.
    if( StringUtil.isEmpty( url ) || url.contains( "://" ) )
      return url;

    return "http://" + url;
    }

  /**
   * The host of the URL, or null when the URL is null or malformed.
   */
  public static String parseHostname( String url )
    {
    if( url == null )
      return null;

    try
      {
      // A URL with no host part, such as "file:/tmp", gives "" rather than null.
      return new URL( url ).getHost();
      }
    catch( MalformedURLException exception )
      {
      return null;
      }
    }

  /**
   * The scheme of the URI, e.g. "hdfs" for "hdfs://nn:8020/data"; null when it has none, as for a
   * plain path or "temp".
   */
  public static String getProtocol( String uri )
    {
    // A null uri throws NullPointerException.
    Matcher matcher = SCHEME.matcher( uri );

    return matcher.find() ? matcher.group( 1 ) : null;
    }
  }
