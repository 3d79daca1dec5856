/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner.process;

import cascading.flow.FlowStep;

import java.util.Iterator;

import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

/**
 * The steps of a flow, 3.x shape (edges are ProcessEdges). Give a new, empty one to a flow whose
 * plug-in reads the 3.x shape; the flow's steps add themselves to it.
 */
public class FlowStepGraph extends SimpleDirectedGraph<FlowStep, ProcessEdge>
  {
  public FlowStepGraph()
    {
    super( ProcessEdge.class );
    }

  public Iterator<FlowStep> getTopologicalIterator()
    {
    return new TopologicalOrderIterator<FlowStep, ProcessEdge>( this );
    }
  }
