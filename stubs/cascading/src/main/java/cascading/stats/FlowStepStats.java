/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats;

import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stats of a step, made by the step; its children are the stats of the step's nodes. The process
 * running a step is the step itself, so the process step id is the step's id.
 */
public abstract class FlowStepStats extends CascadingStats<FlowNodeStats>
  {
  private final FlowStep flowStep; // the plug-in reads this field by name

  protected FlowStepStats( FlowStep flowStep, ClientState clientState )
    {
    super( flowStep.getName(), clientState );
    this.flowStep = flowStep;
    }

  @Override
  public String getID()
    {
    return flowStep.getID();
    }

  public FlowStep getFlowStep()
    {
    return flowStep;
    }

  public String getProcessStepID()
    {
    return flowStep.getID();
    }

  /** The stand-in's steps have no status page. */
  public String getProcessStatusURL()
    {
    return null;
    }

  public List<FlowNodeStats> getFlowNodeStats()
    {
    List<FlowNodeStats> nodeStats = new ArrayList<FlowNodeStats>();

    for( FlowNode flowNode : flowStep.getFlowNodeGraph().vertexSet() )
      nodeStats.add( flowNode.getFlowNodeStats() );

    return nodeStats;
    }

  @Override
  public Collection<FlowNodeStats> getChildren()
    {
    return getFlowNodeStats();
    }

  public FlowNodeStats getChildWith( String id )
    {
    for( FlowNodeStats nodeStats : getFlowNodeStats() )
      {
      if( nodeStats.getID().equals( id ) )
        return nodeStats;
      }

    return null;
    }

  /** The stand-in holds all detail already, so there is nothing to fetch. */
  public void captureDetail( Type type )
    {
    }

  /** Hands the stats of each node, and of each node's slices, to the client state's record. */
  public void recordChildStats()
    {
    for( FlowNodeStats nodeStats : getFlowNodeStats() )
      {
      clientState.record( nodeStats.getID(), nodeStats );

      for( FlowSliceStats sliceStats : nodeStats.getChildren() )
        clientState.record( sliceStats.getID(), sliceStats );
      }
    }
  }
