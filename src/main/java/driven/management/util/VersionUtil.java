package driven.management.util;

public class VersionUtil
  {
  /**
   * The Implementation-Version of the plugin jar's manifest; "UNVERSIONED", as PutItem has it,
   * when there is none (e.g. when running from class folders).
   */
  public static String getPluginVersion()
    {
    // Read from the manifest of the jar this class was loaded from.
    String version = VersionUtil.class.getPackage().getImplementationVersion();

    // An empty version counts as absent too.
    return StringUtil.isEmpty( version ) ? "UNVERSIONED" : version;
    }
  }
