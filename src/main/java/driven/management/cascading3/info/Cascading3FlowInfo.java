/*
 * Gives access to the parts of a Cascading 3 Flow. The step graph and pipe graph are fetched from
 * the flow through Flows on each call rather than cached. Each getElementGraphInfo call builds a
 * fresh graph info, so its cached step map is not shared between calls.
 */
package driven.management.cascading3.info;

import cascading.flow.Flow;
import cascading.flow.Flows;
import cascading.flow.planner.PlannerInfo;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowStepGraph;

import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.util.ReflectUtil;
import driven.management.util.ThrowableUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cascading3FlowInfo extends FlowInfo<FlowStepGraph, FlowElementGraph>
  {
  private static final Logger LOG = LoggerFactory.getLogger( Cascading3FlowInfo.class );

  public Cascading3FlowInfo(InfoFactory infoFactory, Flow flow)
    {
    super( infoFactory, flow );
    }

  @Override
  public FlowStepGraph getStepGraph()
    {
    return Flows.getStepGraphFrom( flow );
    }

  @Override
  public FlowElementGraph getPipeGraph()
    {
    return Flows.getFlowElementGraphFrom( flow );
    }

  @Override
  public ElementGraphInfo getElementGraphInfo()
    {
    return new Cascading3FlowElementGraphInfo( this );
    }

  public PlannerInfo getPlannerInfo()
    {
    return flow.getPlannerInfo();
    }

  /**
   * Prefers the flow's own getFlowCanonicalHash, reached by reflection, and otherwise hashes the
   * pipe graph. Any Throwable that ThrowableUtil.propagateIfVME does not rethrow is logged and
   * turned into a null result.
   */
  @Override
  public String getCanonicalHash()
    {
    try
      {
      String hash = ReflectUtil.invokeInstanceMethodIfExists( flow, "getFlowCanonicalHash" );

      if( hash != null )
        return hash;

      // compute the hash from the pipe graph when the flow does not provide one
      FlowElementGraph elementGraph = getPipeGraph();

      if( elementGraph == null )
        return null;

      return ElementGraphs.canonicalHash( elementGraph );
      }
    catch( Throwable exception )
      {
      ThrowableUtil.propagateIfVME( exception );
      LOG.debug( "unable to generate canonical hash: {}", exception.getMessage() );
      LOG.trace( "exception", exception );
      }

    return null;
    }
  }
