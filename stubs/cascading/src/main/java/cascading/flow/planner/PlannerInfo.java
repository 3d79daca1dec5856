/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner;

/** What the flow was planned for; written out as it is. */
public class PlannerInfo
  {
  public final String platform;

  public PlannerInfo( String platform )
    {
    this.platform = platform;
    }
  }
