/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner.graph;

import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jgrapht.traverse.TopologicalOrderIterator;

public class ElementGraphs
  {
  /** Throws IllegalArgumentException when the graph has a cycle. */
  public static Iterator<FlowElement> getTopologicalIterator( ElementGraph graph )
    {
    return new TopologicalOrderIterator<FlowElement, Scope>( graph );
    }

  /** A copy of the graph without its Extent vertices. */
  public static ElementGraph asExtentMaskedSubGraph( ElementGraph graph )
    {
    ElementGraph copy = graph.copyElementGraph();
    List<FlowElement> extents = new ArrayList<FlowElement>();

    for( FlowElement element : copy.vertexSet() )
      {
      if( element instanceof Extent )
        extents.add( element );
      }

    copy.removeAllVertices( extents );

    return copy;
    }

  /** A hash of the graph's shape: the element types and the edges between them, in a fixed order. */
  public static String canonicalHash( ElementGraph graph )
    {
    List<String> parts = new ArrayList<String>();

    for( Scope scope : graph.edgeSet() )
      parts.add( graph.getEdgeSource( scope ).getClass().getName() + "->" + graph.getEdgeTarget( scope ).getClass().getName() );

    for( FlowElement element : graph.vertexSet() )
      parts.add( element.getClass().getName() );

    Collections.sort( parts );

    return Integer.toHexString( parts.hashCode() );
    }
  }
