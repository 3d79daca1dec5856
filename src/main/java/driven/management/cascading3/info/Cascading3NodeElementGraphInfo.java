package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.tap.Tap;

import driven.management.cascading.info.TapInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Element graph view of one flow node. Its only step is the owning step, so it has no step edges.
 */
public class Cascading3NodeElementGraphInfo extends AbstractElementGraphInfo<Cascading3FlowNodeInfo, ElementGraph>
  {
  private final Cascading3FlowNodeInfo flowNodeInfo;

  public Cascading3NodeElementGraphInfo( Cascading3FlowNodeInfo flowNodeInfo )
    {
    super( null );
    this.flowNodeInfo = flowNodeInfo;
    }

  @Override
  public ElementGraph getGraph()
    {
    // Read from the node on each call, not kept.
    return flowNodeInfo.getFlowNode().getElementGraph();
    }

  @Override
  public Cascading3FlowNodeInfo getInfo()
    {
    return flowNodeInfo;
    }

  /**
   * The checkpoints of the owning flow.
   */
  @Override
  public Map<String, Tap> getCheckpointsMap()
    {
    // The flow's whole checkpoint map, not only the checkpoints this node touches.
    return flowNodeInfo.getFlowStep().getFlow().getCheckpoints();
    }

  @Override
  public TapInfo getTapInfo( Tap tap )
    {
    return flowNodeInfo.getTapInfo( tap );
    }

  @Override
  public Iterator<FlowStep> getStepIterator()
    {
    // Always exactly one step, the one that owns the node.
    return Collections.singletonList( flowNodeInfo.getFlowStep() ).iterator();
    }

  /**
   * The flow's source of that name, when it is a source of this node; else null.
   */
  @Override
  public Tap getSource( String name )
    {
    Tap source = flowNodeInfo.getFlowStep().getFlow().getSource( name );

    // The name is looked up across the whole flow. A tap read only by another node gives null.
    return flowNodeInfo.getFlowNode().getSourceTaps().contains( source ) ? source : null;
    }

  /**
   * The flow's sink of that name, when it is a sink of this node; else null.
   */
  @Override
  public Tap getSink( String name )
    {
    Tap sink = flowNodeInfo.getFlowStep().getFlow().getSink( name );

    // As with sources, a sink written only by another node gives null.
    return flowNodeInfo.getFlowNode().getSinkTaps().contains( sink ) ? sink : null;
    }

  /**
   * The node's elements in topological order, extents left out, parent pipes ahead of each element.
   */
  @Override
  public Iterator<FlowElement> getElementIterator()
    {
    // The graph is walked again on every call.
    return getAllFlowElements( ElementGraphs.getTopologicalIterator( getGraph() ) ).iterator();
    }

  @Override
  public List<String> getStepID( FlowElement flowElement )
    {
    // Every element of the node reports the single owning step.
    return Collections.singletonList( flowNodeInfo.getFlowStep().getID() );
    }
  }
