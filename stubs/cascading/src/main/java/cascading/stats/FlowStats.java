/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.property.AppProps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Stats of a flow, made by the flow; its children are the stats of the flow's steps. */
public class FlowStats extends CascadingStats<FlowStepStats>
  {
  private final Flow flow;

  public FlowStats( Flow flow, ClientState clientState )
    {
    super( flow.getName(), clientState );
    this.flow = flow;
    }

  @Override
  public String getID()
    {
    return flow.getID();
    }

  public String getAppID()
    {
    return AppProps.getApplicationID( getFlowProperties() );
    }

  public String getAppName()
    {
    return AppProps.getApplicationName( getFlowProperties() );
    }

  public Map<Object, Object> getFlowProperties()
    {
    return flow.getConfigAsProperties();
    }

  public List<FlowStepStats> getFlowStepStats()
    {
    List<FlowStepStats> stepStats = new ArrayList<FlowStepStats>();

    for( FlowStep flowStep : flow.getFlowSteps() )
      stepStats.add( flowStep.getFlowStepStats() );

    return stepStats;
    }

  @Override
  public Collection<FlowStepStats> getChildren()
    {
    return getFlowStepStats();
    }
  }
