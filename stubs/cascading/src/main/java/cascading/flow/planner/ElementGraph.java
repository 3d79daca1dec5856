/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner;

import cascading.flow.FlowElement;
import cascading.pipe.Pipe;
import cascading.tap.Tap;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graphs;
import org.jgrapht.graph.SimpleDirectedGraph;

/**
 * The graph of taps and pipes of a flow (2.x shape), also serving the 3.x ElementGraph interface.
 * Built from the source and sink taps keyed by pipe name and the tail pipes: each head pipe reads
 * the source of its name, each tail writes the sink of its name, every edge is a Scope.
 */
public class ElementGraph extends SimpleDirectedGraph<FlowElement, Scope> implements cascading.flow.planner.graph.ElementGraph
  {
  /** Only the type the plug-in tests for; the stand-in adds no extents to its graphs. */
  public static class Extent extends cascading.flow.planner.graph.Extent
    {
    }

  private final Set<Tap> sources;
  private final Set<Tap> sinks;

  public ElementGraph( Map<String, Tap> sources, Map<String, Tap> sinks, Pipe... tails )
    {
    super( Scope.class );
    this.sources = new LinkedHashSet<Tap>( sources.values() );
    this.sinks = new LinkedHashSet<Tap>( sinks.values() );

    for( Pipe tail : tails )
      {
      addPipe( tail, sources );

      Tap sink = sinks.get( tail.getName() );
      addVertex( sink );
      addEdge( tail, sink, new Scope( tail.getName() ) );
      }
    }

  public ElementGraph( ElementGraph elementGraph )
    {
    super( Scope.class );
    Graphs.addGraph( this, elementGraph );
    this.sources = elementGraph.sources;
    this.sinks = elementGraph.sinks;
    }

  private void addPipe( Pipe pipe, Map<String, Tap> sources )
    {
    if( !addVertex( pipe ) )
      return;

    if( pipe.getPrevious().length == 0 )
      {
      Tap source = sources.get( pipe.getName() );
      addVertex( source );
      addEdge( source, pipe, new Scope( pipe.getName() ) );
      }

    for( Pipe previous : pipe.getPrevious() )
      {
      addPipe( previous, sources );
      addEdge( previous, pipe, new Scope( previous.getName() ) );
      }
    }

  public Set<Tap> getSources()
    {
    return sources;
    }

  public Set<Tap> getSinks()
    {
    return sinks;
    }

  /** The stand-in has no checkpoints. */
  public Map<String, Tap> getCheckpointsMap()
    {
    return Collections.emptyMap();
    }

  @Override
  public List<FlowElement> predecessorListOf( FlowElement element )
    {
    return Graphs.predecessorListOf( this, element );
    }

  @Override
  public List<FlowElement> successorListOf( FlowElement element )
    {
    return Graphs.successorListOf( this, element );
    }

  @Override
  public ElementGraph copyElementGraph()
    {
    return new ElementGraph( this );
    }
  }
