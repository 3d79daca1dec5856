/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner.process;

import cascading.flow.FlowNode;

import org.jgrapht.graph.SimpleDirectedGraph;

/** The nodes of a step; each step has one, and its nodes add themselves to it. */
public class FlowNodeGraph extends SimpleDirectedGraph<FlowNode, ProcessEdge>
  {
  public FlowNodeGraph()
    {
    super( ProcessEdge.class );
    }
  }
