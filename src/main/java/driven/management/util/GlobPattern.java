package driven.management.util;

import java.util.regex.Pattern;

/**
 * Compiles a glob into a regex Pattern: '*' matches any run of characters, '?' any single one,
 * everything else matches itself. So "group.*" matches "group.name" and not "groupXname".
 */
public class GlobPattern
  {
  public static Pattern compile( String glob )
    {
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();

    for( char c : glob.toCharArray() )
      {
      if( c != '*' && c != '?' )
        {
        literal.append( c );
        continue;
        }

      // Each literal run is quoted, so regex metacharacters match themselves: "a.b*" becomes
      // \Qa.b\E.* and its '.' stays literal.
      if( literal.length() != 0 )
        regex.append( Pattern.quote( literal.toString() ) );

      literal.setLength( 0 );
      regex.append( c == '*' ? ".*" : "." );
      }

    if( literal.length() != 0 )
      regex.append( Pattern.quote( literal.toString() ) );

    return Pattern.compile( regex.toString() );
    }
  }
