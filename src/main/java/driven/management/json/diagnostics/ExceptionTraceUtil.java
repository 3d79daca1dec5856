/*
 * Breaks a flattened stack trace into four strings: branch name, pipe name, failure message and
 * failing method. The text is split at each newline plus the tabs after it. The first line
 * supplies the bracketed names and the default message. The first "Caused by:" line, if any,
 * overrides the message and the method.
 */
package driven.management.json.diagnostics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExceptionTraceUtil
  {
  static final Pattern LINE_REGEX = Pattern.compile( "\n\t*" );
  static final Pattern TRACE_REGEX = Pattern.compile( "^[^:]*:[ ]\\[([^\\]]*)\\]\\[([^\\]]*)\\] (.*)$" );
  static final Pattern CAUSED_BY_REGEX = Pattern.compile( "^Caused by: (.*)$" );
  static final Pattern METHOD_REGEX = Pattern.compile( "^[\\s]*at (.*)$" );

  public static String[] parse( String trace )
    {
    // Slots left unset stay null. A null trace makes split throw, and the catch turns that into an
    // all-null result.
    String[] result = new String[ 4 ];

    try
      {
      String[] split = LINE_REGEX.split( trace );

      if( split == null || split.length == 0 )
        return result;

      Matcher traceMatcher = TRACE_REGEX.matcher( split[ 0 ] );

      if( traceMatcher.find() )
        {
        result[ 0 ] = traceMatcher.group( 1 ); // parse out branch name
        result[ 1 ] = traceMatcher.group( 2 ); // pipe name
        // group(3) == error message
        }

      // trace error message, pick first
      result[ 2 ] = split[ 0 ];

      // The default method needs at least three lines, for example a message line and two "at"
      // lines.
      if( split.length > 2 )
        result[ 3 ] = getMethod( split[ 1 ] );

      for( int i = 0; i < split.length; i++ )
        {
        Matcher causedMatcher = CAUSED_BY_REGEX.matcher( split[ i ] );

        if( !causedMatcher.find() )
          continue;

        result[ 2 ] = causedMatcher.group( 1 );

        // If the line after the Caused by line is not an "at" line, getMethod yields null and the
        // earlier method is cleared.
        if( i != split.length - 1 )
          result[ 3 ] = getMethod( split[ i + 1 ] );

        break;
        }

      return result;
      }
    catch( Throwable t )
      {
      // return what we have
      }

    return result;
    }

  public static String getMethod( String input )
    {
    Matcher methodMatcher = METHOD_REGEX.matcher( input );

    if( methodMatcher.find() )
      return methodMatcher.group( 1 );

    return null;
    }
  }
