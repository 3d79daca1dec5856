/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.property;

/** Only the mode type; no element of the stand-in carries a ConfigDef. */
public class ConfigDef
  {
  public enum Mode
    {
      DEFAULT
    }
  }
