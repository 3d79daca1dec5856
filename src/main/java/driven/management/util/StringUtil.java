package driven.management.util;

import java.util.Locale;

public class StringUtil
  {
  /**
   * True for null or "".
   */
  public static boolean isEmpty( String string )
    {
    return string == null || string.isEmpty();
    }

  /**
   * Null stays null; the locale is fixed so results do not depend on the platform default.
   */
  public static String toLowerCase( String string )
    {
    return string == null ? null : string.toLowerCase( Locale.ROOT );
    }

  /**
   * Splits on the regex and trims each part, so "a* | b*" gives "a*" and "b*".
   */
  public static String[] split( String string, String regex )
    {
    // Splits by regular expression and drops trailing empty parts, so "a,b," gives two parts while
    // ",a" keeps an empty first one. A null string throws.
    String[] parts = string.split( regex );

    for( int i = 0; i < parts.length; i++ )
      parts[ i ] = parts[ i ].trim();

    return parts;
    }

  /**
   * Joins the string forms of the values, e.g. values A, B and ',' give "A,B".
   */
  public static String join( Object[] values, char separator )
    {
    StringBuilder builder = new StringBuilder();

    for( int i = 0; i < values.length; i++ )
      {
      // The separator goes only between values, so a single value has none and an empty array
      // gives "".
      if( i != 0 )
        builder.append( separator );

      // A null element is appended as "null".
      builder.append( values[ i ] );
      }

    return builder.toString();
    }
  }
