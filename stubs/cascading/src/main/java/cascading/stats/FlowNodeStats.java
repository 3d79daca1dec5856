/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats;

import cascading.flow.FlowNode;
import cascading.management.state.ClientState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stats of a node, made by the node; its children are the slices made with it. */
public class FlowNodeStats extends CascadingStats<FlowSliceStats>
  {
  private final FlowNode flowNode;
  final List<FlowSliceStats> slices = new ArrayList<FlowSliceStats>();

  public FlowNodeStats( FlowNode flowNode, ClientState clientState )
    {
    super( flowNode.getName(), clientState );
    this.flowNode = flowNode;
    }

  @Override
  public String getID()
    {
    return flowNode.getID();
    }

  public FlowNode getFlowNode()
    {
    return flowNode;
    }

  /** The kind of the node's slices (e.g. MAPPER), or null before it has any. */
  public String getKind()
    {
    if( slices.isEmpty() || slices.get( 0 ).getKind() == null )
      return null;

    return slices.get( 0 ).getKind().name();
    }

  @Override
  public Collection<FlowSliceStats> getChildren()
    {
    return new ArrayList<FlowSliceStats>( slices );
    }
  }
