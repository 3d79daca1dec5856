/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.property;

import cascading.util.Util;

import java.util.Map;

/**
 * Application values read from the properties map under the keys "cascading.app.id",
 * "cascading.app.name", "cascading.app.version", "cascading.app.tags" and "cascading.app.jar.path".
 * Without an id in the map, one id made for this JVM is returned.
 */
public class AppProps
  {
  private static final String JVM_APP_ID = Util.createUniqueID();

  public static String getApplicationID( Map<Object, Object> properties )
    {
    String id = PropertyUtil.getProperty( properties, "cascading.app.id" );

    return id == null ? JVM_APP_ID : id;
    }

  public static String getApplicationName( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, "cascading.app.name" );
    }

  public static String getApplicationVersion( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, "cascading.app.version" );
    }

  public static String getApplicationTags( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, "cascading.app.tags" );
    }

  public static String getApplicationJarPath( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, "cascading.app.jar.path" );
    }
  }
