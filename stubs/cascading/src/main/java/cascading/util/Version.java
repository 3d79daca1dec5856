/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.util;

/**
 * Both return fixed strings, unlike Cascading, which reads its version properties.
 */
public class Version
  {
  public static String getReleaseFull()
    {
    return "1.0.0-stand-in";
    }

  public static String getVersionString()
    {
    return "host stand-in 1.0.0";
    }
  }
