/*
 * Describes one FlowNode of a Cascading 3 flow together with the FlowStep that owns it. The node
 * supplies its ID, name, taps and annotations, and the step supplies the config, flow ID and tags.
 * Tap details are built by the info factory tagged with this node's ID and ProcessType.step. Slice
 * details come from the step's stats, picking the child stats whose ID matches this node.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowNode;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapsInfo;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Cascading3FlowNodeInfo extends FlowNodeInfo<FlowNode>
  {
  public Cascading3FlowNodeInfo(InfoFactory infoFactory, String appID, FlowNode flowNode, String kind)
    {
    super( infoFactory, appID, flowNode.getFlowStep(), flowNode );
    // kind is stored on the inherited field; the constructor passes only the step and node upward.
    this.kind = kind;
    }

  @Override
  public String getID()
    {
    return getFlowNode().getID();
    }

  @Override
  public String getName()
    {
    return getFlowNode().getName();
    }

  @Override
  public String getFlowID()
    {
    return getFlowStep().getFlow().getID();
    }

  @Override
  public String getProcessID()
    {
    return null;
    }

  /**
   * The source, sink and trap methods differ only in which node taps they pass and the TapKind
   * they use.
   */
  @Override
  public TapsInfo getSourceTapInfo()
    {
    return getInfoFactory().createTapsInfo( getConfig(), getFlowNode().getSourceTaps(), TapKind.SOURCE, getID(), ProcessType.step, getFlowStep().getFlow().getTags(), getAppID() );
    }

  @Override
  public TapsInfo getSinkTapInfo()
    {
    return getInfoFactory().createTapsInfo( getConfig(), getFlowNode().getSinkTaps(), TapKind.SINK, getID(), ProcessType.step, getFlowStep().getFlow().getTags(), getAppID() );
    }

  @Override
  public TapsInfo getTrapTapInfo()
    {
    return getInfoFactory().createTapsInfo( getConfig(), getFlowNode().getTraps(), TapKind.TRAP, getID(), ProcessType.step, getFlowStep().getFlow().getTags(), getAppID() );
    }

  /**
   * Returns an empty set when stats or node stats are missing. Otherwise one slice info is built
   * per child of the node stats matching this node's ID, and the list is empty when no node
   * matches.
   */
  @Override
  public Collection<FlowSliceInfo> getChildSliceInfoFromStats(FlowStepStats stepStats)
    {
    if( stepStats == null )
      return Collections.emptySet();

    List<FlowNodeStats> flowNodeStats = stepStats.getFlowNodeStats();

    if( flowNodeStats == null || flowNodeStats.isEmpty() )
      return Collections.emptySet();

    FlowNodeStats nodeStats = stepStats.getChildWith( getID() );

    List<FlowSliceInfo> flowSlices = new ArrayList<>();

    if( nodeStats != null )
      {
      for( FlowSliceStats childStats : nodeStats.getChildren() )
        flowSlices.add( getInfoFactory().createFlowSliceInfo( stepStats.getFlowStep(), nodeStats.getFlowNode(), childStats, childStats.getID(), getAppID() ) );
      }

    return flowSlices;
    }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfo()
    {
    if( getFlowStep() == null )
      return Collections.emptySet();

    return getChildSliceInfoFromStats( getFlowStep().getFlowStepStats() );
    }

  @Override
  public Object getConfig()
    {
    return getFlowStep().getConfig();
    }

  public FlowNode getFlowNode()
    {
    return flowNode;
    }

  public TapInfo getTapInfo(Tap tap)
    {
    // Builds a tap info with TapKind.NOKIND and a null second argument, unlike the role-specific
    // tap sets above.
    return getInfoFactory().createTapInfo( getAppID(), null, tap, getConfig(), TapKind.NOKIND, getID(), ProcessType.step, getFlowStep().getFlow().getTags() );
    }

  public Cascading3NodeElementGraphInfo getElementGraphInfo()
    {
    return new Cascading3NodeElementGraphInfo( this );
    }

  public Map<String, String> getProcessAnnotations()
    {
    // Falls back to an empty map when no node is set.
    return getFlowNode() != null ? getFlowNode().getProcessAnnotations() : Collections.EMPTY_MAP;
    }

  public Map<String, String> getFlowNodeDescriptor()
    {
    // Reached by reflection; a null result becomes an empty map, so callers never receive null.
    Map<String, String> result = ReflectUtil.invokeInstanceMethodIfExists( flowNode, "getFlowNodeDescriptor" );

    if( result == null )
      result = Collections.emptyMap();

    return result;
    }
  }
