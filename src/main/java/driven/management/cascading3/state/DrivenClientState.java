package driven.management.cascading3.state;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading3.info.Cascading3InfoFactory;
import driven.management.util.ThrowableUtil;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client state for Cascading 3: the Cascading 2 one with the Cascading 3 infos and app stats,
 * and the flow nodes recorded with their slices.
 */
public class DrivenClientState extends driven.management.cascading2.state.DrivenClientState
  {
  private static final Logger LOG = LoggerFactory.getLogger( DrivenClientState.class );

  /**
   * Registers this class as the Cascading 3 management state service.
   *
   * @param properties Cascading/App/System properties used by the Cascading client
   */
  static public void configure( Map<Object, Object> properties )
    {
    // Cascading 3 reads the class name of its state service from this property.
    properties.put( "cascading3.management.state.service.classname", DrivenClientState.class.getName() );
    }

  @Override
  protected InfoFactory createInfoFactory()
    {
    return new Cascading3InfoFactory();
    }

  @Override
  protected driven.management.cascading2.state.AppStats createAppStats( String appId, String appName )
    {
    // processFlowEnd casts the result of getOrCreateAppStats to this subclass, so this must keep
    // returning the Cascading 3 AppStats.
    return new AppStats( appId, appName, this );
    }

  @Override
  public void recordFlowNode( FlowNode flowNode )
    {
    // A failure is logged and swallowed so that recording cannot break the flow. Only what
    // ThrowableUtil.propagateIfVME rethrows escapes.
    try
      {
      FlowStep flowStep = flowNode.getFlowStep();
      String appId = flowStep.getFlow().getFlowStats().getAppID();

      FlowNodeInfo flowNodeInfo = infoFactory.createFlowNodeInfo( appId, flowStep, flowNode );
      // The node is recorded before its slices. If a slice fails partway, the records made before
      // it stay.
      record( flowNodeInfo.getID(), flowNodeInfo );

      Collection<FlowSliceInfo> slices = flowNodeInfo.getChildSliceInfo();

      for( FlowSliceInfo slice : slices )
        record( slice.getID(), slice );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      LOG.warn( "failed to record flow node: {}", throwable.getMessage() );
      LOG.debug( "", throwable );
      }
    }

  @Override
  public void processFlowEnd( Flow flow )
    {
    // the flow's metrics go into the app's before the app status is updated from the flow
    try
      {
      // This creates the app stats when the flow's app has none yet. The cast depends on
      // createAppStats above.
      AppStats appStats = (AppStats) getOrCreateAppStats( flow.getFlowStats(), this );
      appStats.addFinishedFlowStats( flow.getFlowStats() );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      LOG.warn( "failed to add flow metrics to app: {}", throwable.getMessage() );
      LOG.debug( "", throwable );
      }

    // This runs even when adding the metrics failed, so the app status still follows the flow.
    super.processFlowEnd( flow );
    }
  }
