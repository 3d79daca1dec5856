/*
 * Binds the element graph queries to a Cascading 3 flow, taking the step graph and pipe graph from
 * a Cascading3FlowInfo at construction. Every topological walk goes through
 * getTopologicalIteratorRetry. That method copies a graph whose elements no longer hash as stored
 * and retries; for the flow graph it also replaces the stored graph, so later calls see the copy.
 * Step IDs per element are computed on first request and cached for the life of the instance.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.tap.Tap;
import cascading.util.TraceUtil;

import driven.com.google.common.collect.ArrayListMultimap;
import driven.management.cascading.info.TapInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cascading3FlowElementGraphInfo extends AbstractElementGraphInfo<Cascading3FlowInfo, FlowElementGraph>
  {
  private static final Logger LOG = LoggerFactory.getLogger( Cascading3FlowElementGraphInfo.class );

  private Cascading3FlowInfo flowInfo;
  private FlowElementGraph flowElementGraph;

  /**
   * Built lazily by getStepID and never rebuilt, so step graph changes after the first call are
   * not reflected.
   */
  private ArrayListMultimap<FlowElement, String> elementStepMap;

  public Cascading3FlowElementGraphInfo(Cascading3FlowInfo flowInfo)
    {
    super( flowInfo.getStepGraph() );
    this.flowInfo = flowInfo;
    this.flowElementGraph = flowInfo.getPipeGraph();
    }

  @Override
  public FlowElementGraph getGraph()
    {
    return flowElementGraph;
    }

  @Override
  public Cascading3FlowInfo getInfo()
    {
    return flowInfo;
    }

  @Override
  public Map<String, Tap> getCheckpointsMap()
    {
    return getGraph().getCheckpointsMap();
    }

  @Override
  public TapInfo getTapInfo(Tap tap)
    {
    return getInfo().getTapInfo( tap );
    }

  @Override
  public Iterator<FlowStep> getStepIterator()
    {
    return getFlowStepGraph().getTopologicalIterator();
    }

  @Override
  public Tap getSource(String name)
    {
    return getInfo().getSourceFor( name );
    }

  @Override
  public Tap getSink(String name)
    {
    return getInfo().getSinkFor( name );
    }

  /**
   * The result holds each non-Extent element plus its ancestor pipes, with parents placed ahead of
   * the element.
   */
  @Override
  public Iterator<FlowElement> getElementIterator()
    {
    // falls back to a copy of the graph if iteration fails
    Iterator<FlowElement> iterator = getTopologicalIteratorRetry( getGraph(), true );

    return getAllFlowElements( iterator ).iterator();
    }

  /**
   * Same as the inherited version, except that iteration goes through the retry path.
   */
  @Override
  public List<Scope> getElementEdges()
    {
    List<Scope> edges = new LinkedList<>();

    // falls back to a copy of the graph if iteration fails
    Iterator<FlowElement> iterator = getTopologicalIteratorRetry( getGraph(), true );
    while( iterator.hasNext() )
      {
      FlowElement next = iterator.next();
      Set<Scope> incomingEdges = getGraph().incomingEdgesOf( next );
      edges.addAll( incomingEdges );
      }

    return edges;
    }

  /**
   * Collects, for every step, all elements of that step's own element graph, so an element used in
   * two steps maps to two IDs. An element in no step gets an empty list. Every step must be a
   * BaseFlowStep for the cast to succeed.
   */
  @Override
  public List<String> getStepID(FlowElement flowElement)
    {
    if( elementStepMap == null )
      {
      elementStepMap = ArrayListMultimap.create();

      Set<FlowStep> flowSteps = getFlowStepGraph().vertexSet();

      for( FlowStep flowStep : flowSteps )
        {
        String id = flowStep.getID();
        Set<FlowElement> flowElements = getAllFlowElements( getElementIterator( (BaseFlowStep) flowStep ) );

        for( FlowElement element : flowElements )
          elementStepMap.put( element, id );
        }
      }

    return elementStepMap.get( flowElement );
    }

  /**
   * Passes false so that a copied step graph never replaces the stored flow graph.
   */
  private Iterator<FlowElement> getElementIterator(BaseFlowStep flowStep)
    {
    ElementGraph elementGraph = flowStep.getElementGraph();

    // falls back to a copy of the graph if iteration fails
    return getTopologicalIteratorRetry( elementGraph, false );
    }

  /**
   * Iterating may throw an IllegalArgumentException when elements have changed their #equals/#hashCode results.
   * If so, the {@link ElementGraph} is copied and iteration is retried.
   *
   * @param graph             the graph to iterate
   * @param updateIfException if true, the graph used last is stored as the graph of this instance
   * @return the iterator if one could be retrieved, otherwise an empty Iterator
   */
  private Iterator<FlowElement> getTopologicalIteratorRetry(ElementGraph graph, boolean updateIfException)
    {
    int tries = 0;

    ElementGraph currentGraph = graph;

    while( true )
      {
      try
        {
        return ElementGraphs.getTopologicalIterator( currentGraph );
        }
      catch( IllegalArgumentException exception )
        {
        // Searching for the element that broke lookup costs a scan, so it runs only when info
        // logging is on.
        if( LOG.isInfoEnabled() )
          {
          FlowElement badElement = findBadElement( currentGraph );
          LOG.info( TraceUtil.formatTrace( badElement, "element changed state affecting #equals/#hashCode results" ) );
          }

        currentGraph = currentGraph.copyElementGraph();

        if( (tries++) < 5 )
          {
          LOG.debug( "rehashing element graph, retry {}", tries );
          continue;
          }

        return Collections.<FlowElement>emptySet().iterator();
        }
      finally
        {
        // Runs on every exit, including a first-try success, so with the flag set the field holds
        // the last graph tried. After six failures that is a copy never iterated.
        if( updateIfException && currentGraph instanceof FlowElementGraph )
          this.flowElementGraph = (FlowElementGraph) currentGraph;
        }
      }
    }
  }
