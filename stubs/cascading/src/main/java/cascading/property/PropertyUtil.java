/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.property;

import java.util.Map;

/** Reads and writes the properties map the host was given; nothing else is consulted. */
public class PropertyUtil
  {
  public static String getProperty( Map<Object, Object> properties, String property )
    {
    Object value = properties == null ? null : properties.get( property );

    return value == null ? null : String.valueOf( value );
    }

  public static <A> A getProperty( Map<Object, Object> properties, String property, A defaultValue )
    {
    Object value = properties == null ? null : properties.get( property );

    return value == null ? defaultValue : (A) value;
    }

  /** A null value removes the property. */
  public static void setProperty( Map<Object, Object> properties, String property, String value )
    {
    if( value == null )
      properties.remove( property );
    else
      properties.put( property, value );
    }
  }
