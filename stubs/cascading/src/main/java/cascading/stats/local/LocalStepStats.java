/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats.local;

import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.stats.FlowStepStats;

/** Stats of a step run in this JVM (the stats of a BaseFlowStep). */
public class LocalStepStats extends FlowStepStats
  {
  public LocalStepStats( FlowStep flowStep, ClientState clientState )
    {
    super( flowStep, clientState );
    }
  }
