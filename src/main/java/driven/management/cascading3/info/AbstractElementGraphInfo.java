/*
 * Answers questions about a planned Cascading flow by reading its planner element graph and its
 * flow step graph. Step edges are keyed by an ID built from their two end steps, and element edges
 * are listed in topological order. Subassembly boundaries are mapped onto graph edges by walking
 * back through pipe chains. Subclasses supply the graph, the info object and name-based source and
 * sink lookups. The ordering of results comes from getStepIterator and getElementIterator, and
 * checkpoint data comes from getCheckpointsMap.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.graph.Extent;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.flow.planner.process.ProcessEdge;
import cascading.pipe.Pipe;
import cascading.pipe.SubAssembly;
import cascading.property.ConfigDef;
import cascading.tap.Tap;

import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.Info;
import driven.management.info.TapRole;
import driven.management.util.CascadingUtil;
import driven.management.util.ReflectUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractElementGraphInfo<I extends Info, Graph extends ElementGraph> extends ElementGraphInfo
  {
  private static final Logger LOG = LoggerFactory.getLogger( AbstractElementGraphInfo.class );

  public AbstractElementGraphInfo(FlowStepGraph flowStepGraph)
    {
    this.flowStepGraph = flowStepGraph;
    }

  /**
   * May be null, in which case getStepEdges skips every step and returns an empty map.
   */
  FlowStepGraph flowStepGraph;

  public FlowStepGraph getFlowStepGraph()
    {
    return flowStepGraph;
    }

  /**
   * For each step in iterator order, every incoming edge is stored under makeID(source, step), so
   * a step B fed by steps A and C adds two entries. The map keeps insertion order, and a repeated
   * ID overwrites the earlier edge.
   */
  @Override
  public Map<String, Object> getStepEdges()
    {
    Map<String, Object> edges = new LinkedHashMap<>();

    Iterator<FlowStep> iterator = getStepIterator();
    while( iterator.hasNext() )
      {
      FlowStep flowStep = iterator.next();

      if( getFlowStepGraph() == null )
        continue;

      Set<ProcessEdge> incomingEdges = getFlowStepGraph().incomingEdgesOf( flowStep );

      for( ProcessEdge edge : incomingEdges )
        {
        FlowStep source = getFlowStepGraph().getEdgeSource( edge );
        String ident = makeID( source, flowStep );
        edges.put( ident, edge );
        }
      }

    return edges;
    }

  /**
   * The argument must be one of the ProcessEdge values returned by getStepEdges, or the cast
   * fails.
   */
  @Override
  public FlowStep getStepEdgeSource(Object edge)
    {
    return getFlowStepGraph().getEdgeSource( (ProcessEdge) edge );
    }

  @Override
  public FlowStep getStepEdgeTarget(Object edge)
    {
    return getFlowStepGraph().getEdgeTarget( (ProcessEdge) edge );
    }

  public abstract <Graph extends ElementGraph> Graph getGraph();
  public abstract <I extends Info> I getInfo();
  public abstract Tap getSource(String name);
  public abstract Tap getSink(String name);

  @Override
  public TapRole getTapRole(Tap tap)
    {
    return getTapRole( getGraph(), tap );
    }


  /**
   * Finds a vertex that iteration yields but containsVertex cannot look up, which happens when an
   * element's hash changed after insertion. Returns null if every vertex is found; the retry
   * logging uses it.
   */
  protected FlowElement findBadElement(ElementGraph graph)
    {
    Set<FlowElement> vertices = graph.vertexSet();
    for( FlowElement element : vertices )
      {
      if( !graph.containsVertex( element ) )
        return element;
      }
    return null;
    }

  /**
   * A tap counts as an anonymous checkpoint only if it is temporary and the DEFAULT mode of its
   * ConfigDef (read through the field named config by reflection) has the key
   * cascading.checkpoint. Any missing piece yields false.
   */
  @Override
  public boolean isAnonymousCheckpoint(Tap tap)
    {
    if( !tap.isTemporary() )
      return false;

    if( !tap.hasConfigDef() )
      return false;

    ConfigDef configDef = tap.getConfigDef();
    Map<ConfigDef.Mode, Map<String, String>> config = ReflectUtil.returnInstanceFieldIfExists( configDef, "config" );

    if( config == null )
      return false;

    Map<String, String> defaultConfig = config.get( ConfigDef.Mode.DEFAULT );

    if( defaultConfig == null )
      return false;

    return defaultConfig.containsKey( "cascading.checkpoint" );
    }

  /**
   * Only non-temporary taps can be user checkpoints, and only when they appear among the
   * checkpoint map's values.
   */
  @Override
  public boolean isUserCheckpoint(Tap tap)
    {
    if( tap.isTemporary() )
      return false;

    if( getCheckpointsMap() == null )
      return false;

    if( getCheckpointsMap().values().isEmpty() )
      return false;

    return getCheckpointsMap().values().contains( tap );
    }

  /**
   * Turning null into an empty array lets callers loop over the result without a null check.
   */
  public Pipe[] unwindSafe(Pipe[] pipes)
    {
    if( pipes == null )
      return new Pipe[0];

    return SubAssembly.unwind( pipes );
    }

  /**
   * The LinkedHashSet keeps first-insertion order and drops duplicates, so a parent added early
   * keeps its earlier place.
   */
  protected Set<FlowElement> getAllFlowElements(Iterator<FlowElement> iterator)
    {
    // parent pipes are placed ahead of each element
    Set<FlowElement> flowElements = new LinkedHashSet<>();

    while( iterator.hasNext() )
      {
      FlowElement element = iterator.next();

      // skip boundaries
      if( element instanceof Extent )
        continue;

      addParents( flowElements, element );

      flowElements.add( element );
      }

    return flowElements;
    }

  /**
   * Walks up the parent chain recursively. For pipe C with parent B whose parent is A, it adds B
   * then A, so getAllFlowElements yields B, A, C. Non-pipes and pipes without a parent leave the
   * set unchanged.
   */
  @Override
  public Set<FlowElement> addParents(Set<FlowElement> elements, FlowElement element)
    {
    if( !( element instanceof Pipe ) )
      return elements;

    Pipe pipe = CascadingUtil.getParentFor( (Pipe) element );

    if( pipe == null )
      return elements;

    elements.add( pipe );

    addParents( elements, pipe );

    return elements;
    }

  /**
   * Extents are masked out first, so a tap joined only to a head or tail boundary counts as having
   * no edge there. In-degree is tested before out-degree, so a tap with no edges at all is
   * reported as a source.
   */
  public TapRole getTapRole(ElementGraph elementGraph, Tap rootTap)
    {
    ElementGraph graph = ElementGraphs.asExtentMaskedSubGraph( elementGraph );

    if( graph.inDegreeOf( rootTap ) == 0 )
      return TapRole.source;

    if( graph.outDegreeOf( rootTap ) == 0 )
      return TapRole.sink;

    return TapRole.intermediate;
    }

  @Override
  public List<FlowElement> getPredecessors(FlowElement element)
    {
    return getGraph().predecessorListOf( element );
    }

  @Override
  public List<FlowElement> getSuccessors(FlowElement element)
    {
    return getGraph().successorListOf( element );
    }

  /**
   * Edges are grouped by target element in topological order, and a null graph gives an empty
   * list.
   */
  @Override
  public List<Scope> getElementEdges()
    {
    List<Scope> edges = new LinkedList<>();

    ElementGraph graph = getGraph();

    if( graph == null )
      return edges;

    Iterator<FlowElement> iterator = ElementGraphs.getTopologicalIterator( getGraph() );
    while( iterator.hasNext() )
      {
      FlowElement next = iterator.next();
      Set<Scope> incomingEdges = getGraph().incomingEdgesOf( next );
      edges.addAll( incomingEdges );
      }

    return edges;
    }

  @Override
  public FlowElement getEdgeSource(Scope edge)
    {
    return getGraph().getEdgeSource( edge );
    }

  @Override
  public FlowElement getEdgeTarget(Scope edge)
    {
    return getGraph().getEdgeTarget( edge );
    }

  /**
   * Maps each graph edge entering a subassembly to that subassembly. A later subassembly sharing
   * the same edge replaces the earlier entry.
   */
  @Override
  public Map<Scope, SubAssembly> getIncomingAssemblyEdges()
    {
    Map<Scope, SubAssembly> edges = new LinkedHashMap<>();

    Iterator<FlowElement> iterator = getElementIterator();
    while( iterator.hasNext() )
      {
      FlowElement element = iterator.next();

      // Only subassemblies yielded by getElementIterator are handled; with getAllFlowElements
      // these arrive as parents of graph pipes.
      if( !( element instanceof SubAssembly ) )
        continue;

      SubAssembly subAssembly = (SubAssembly) element;
      // The subassembly's previous pipes, read by reflection and unwound, are the heads whose
      // outgoing edges lead into it.
      Pipe[] headPipes = unwindSafe( ReflectUtil.returnInstanceFieldIfExistsSafe( subAssembly, "previous" ) );

      for( Pipe headPipe : headPipes )
        {
        Pipe head = headPipe;

        // step backward if the immediate graph edge does not intersect
        while( !getGraph().containsVertex( head ) && head.getPrevious().length != 0 )
          head = head.getPrevious()[ 0 ]; // grab the left pipe hoping its the previous flowElement in the graph

        Set<Scope> scopes = Collections.emptySet();

        // If no graph vertex was reached, a source tap bound to the head's name is tried. If that
        // also fails, the head adds no edges.
        if( getGraph().containsVertex( head ) )
          scopes = getGraph().outgoingEdgesOf( head );
        else
          {
          // fall back to a source tap bound to the pipe name
          Tap source = getSource( head.getName() );

          if( source != null && getGraph().containsVertex( source ) )
            scopes = getGraph().outgoingEdgesOf( source );
          else
            LOG.debug( "unable to find incoming resource into: {} {}", head.getName(), head.getClass().getName() );
          }

        for( Scope scope : scopes )
          edges.put( scope, subAssembly );
        }
      }

    return edges;
    }

  @Override
  public Map<Scope, SubAssembly> getOutgoingAssemblyEdges()
    {
    Map<Scope, SubAssembly> edges = new LinkedHashMap<>();

    Iterator<FlowElement> iterator = getElementIterator();
    while( iterator.hasNext() )
      {
      FlowElement element = iterator.next();

      if( !( element instanceof SubAssembly ) )
        continue;

      SubAssembly subAssembly = (SubAssembly) element;
      // The tails field gives the subassembly's end pipes; they are resolved the same way as heads
      // in getIncomingAssemblyEdges.
      Pipe[] tailPipes = unwindSafe( ReflectUtil.returnInstanceFieldIfExists( subAssembly, "tails" ) );

      for( Pipe subAssemblyTail : tailPipes )
        {
        Pipe tail = subAssemblyTail;
        Set<Scope> scopes = Collections.emptySet();

        // step backward if the immediate graph edge does not intersect
        while( !getGraph().containsVertex( tail ) && tail.getPrevious().length != 0 )
          tail = tail.getPrevious()[ 0 ]; // grab the left pipe hoping its the previous flowElement in the graph

        // A tail found in the graph contributes its outgoing edges. The sink fallback contributes
        // the edges coming into the sink instead, which are the ones leaving the tail side.
        if( getGraph().containsVertex( tail ) )
          scopes = getGraph().outgoingEdgesOf( tail );
        else
          {
          // fall back to a sink tap bound to the pipe name
          Tap sink = getSink( tail.getName() );

          if( sink != null && getGraph().containsVertex( sink ) )
            scopes = getGraph().incomingEdgesOf( sink );
          else
            LOG.debug( "unable to find outgoing resource into: {} {}", tail.getName(), tail.getClass().getName() );
          }

        for( Scope scope : scopes )
          edges.put( scope, subAssembly );
        }
      }

    return edges;
    }
  }
