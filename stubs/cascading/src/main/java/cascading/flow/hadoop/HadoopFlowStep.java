/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.hadoop;

import cascading.flow.Flow;
import cascading.flow.planner.BaseFlowStep;
import cascading.management.state.ClientState;
import cascading.stats.FlowStepStats;
import cascading.stats.hadoop.HadoopStepStats;

/**
 * A step of a HadoopFlow, with HadoopStepStats; its config is the flow's JobConf. Its task slices
 * are added with new HadoopSliceStats( ..., (HadoopStepStats) step.getFlowStepStats(), ... ).
 */
public class HadoopFlowStep extends BaseFlowStep
  {
  public HadoopFlowStep( Flow flow, String name, ClientState clientState )
    {
    super( flow, name, clientState );
    }

  @Override
  protected FlowStepStats createFlowStepStats( ClientState clientState )
    {
    return new HadoopStepStats( this, clientState );
    }
  }
