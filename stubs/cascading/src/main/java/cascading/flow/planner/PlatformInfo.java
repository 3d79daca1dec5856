/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner;

/** The platform a flow runs on ("local" or "hadoop"); the plug-in reads the field by name. */
public class PlatformInfo
  {
  public final String name;

  public PlatformInfo( String name )
    {
    this.name = name;
    }
  }
