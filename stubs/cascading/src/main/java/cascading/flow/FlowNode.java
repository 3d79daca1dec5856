/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow;

import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.ElementGraph;
import cascading.management.state.ClientState;
import cascading.stats.FlowNodeStats;
import cascading.tap.Tap;
import cascading.util.Util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A part of a step (3.x shape) covering the whole element graph of its step:
 * new FlowNode( step, "node", clientState ) adds itself to the step's node graph and makes its
 * FlowNodeStats; slices are then added with new FlowSliceStats( ..., node.getFlowNodeStats(), ... ).
 */
public class FlowNode
  {
  private final String id = Util.createUniqueID();
  private final String name;
  private final FlowStep flowStep;
  private final int ordinal;
  private final ElementGraph elementGraph;
  private final FlowNodeStats flowNodeStats;

  public FlowNode( BaseFlowStep flowStep, String name, ClientState clientState )
    {
    this.flowStep = flowStep;
    this.name = name;
    this.ordinal = flowStep.getFlowNodeGraph().vertexSet().size();
    this.elementGraph = flowStep.getGraph();
    this.flowNodeStats = new FlowNodeStats( this, clientState );

    flowStep.getFlowNodeGraph().addVertex( this );
    }

  public String getID()
    {
    return id;
    }

  public String getName()
    {
    return name;
    }

  public FlowStep getFlowStep()
    {
    return flowStep;
    }

  /** Position of the node within its step, from 0. */
  public int getOrdinal()
    {
    return ordinal;
    }

  public cascading.flow.planner.graph.ElementGraph getElementGraph()
    {
    return elementGraph;
    }

  public Set<Tap> getSourceTaps()
    {
    return elementGraph.getSources();
    }

  public Set<Tap> getSinkTaps()
    {
    return elementGraph.getSinks();
    }

  /**
   * This is always empty in the stub, whereas Cascading returns the node's trap taps.
   */
  public Set<Tap> getTraps()
    {
    return Collections.emptySet();
    }

  public Map<String, String> getProcessAnnotations()
    {
    return Collections.emptyMap();
    }

  public FlowNodeStats getFlowNodeStats()
    {
    return flowNodeStats;
    }
  }
