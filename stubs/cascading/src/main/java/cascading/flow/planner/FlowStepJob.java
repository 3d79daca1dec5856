/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner;

import cascading.stats.FlowStepStats;

/** The job running a step; the stand-in's job only holds the step's stats. */
public class FlowStepJob
  {
  private final FlowStepStats stepStats;

  public FlowStepJob( FlowStepStats stepStats )
    {
    this.stepStats = stepStats;
    }

  public FlowStepStats getStepStats()
    {
    return stepStats;
    }
  }
