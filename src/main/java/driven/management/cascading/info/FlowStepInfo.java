/*
 * Wraps a Cascading FlowStep for reporting. Identity and flow lookups go straight to the step, and
 * source, sink and trap TapsInfo objects are built through the owning InfoFactory. Subclasses
 * supply the source and sink tap collections, while trap taps come from the step itself. Child
 * node and slice queries, the process id and the status URL return empty or null here, and these
 * methods are not final.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.ReflectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public abstract class FlowStepInfo extends Info
  {
  protected FlowStep flowStep;
  protected String appId;

  public FlowStepInfo( InfoFactory infoFactory, String appId, FlowStep flowStep )
    {
    super( infoFactory );

    // Rejecting null here lets every later method dereference flowStep without a guard.
    if( flowStep == null )
      throw new IllegalArgumentException( "flowStep may not be null" );

    this.flowStep = flowStep;
    this.appId = appId;
    }

  @Override
  public String getID()
    {
    return flowStep.getID();
    }

  @Override
  public String getName()
    {
    return flowStep.getName();
    }

  public String getFlowID()
    {
    return getFlow().getID();
    }

  public String getProcessID()
    {
    return null;
    }

  public Flow getFlow()
    {
    return flowStep.getFlow();
    }

  public String getAppId()
    {
    return appId;
    }

  @Override
  public String getDocumentParentID()
    {
    // The parent document is the owning flow, identified by the id the step itself reports.
    return flowStep.getFlowID();
    }

  public TapsInfo getSourceTapInfo()
    {
    // Each TapsInfo passes the step's config, this step's id as parent, ProcessType.step and the
    // owning flow's tags, so the taps are attributed to this step.
    return getInfoFactory().createTapsInfo( flowStep.getConfig(), getSourceTaps(), TapKind.SOURCE, getID(), ProcessType.step, flowStep.getFlow().getTags(), appId );
    }

  public TapsInfo getSinkTapInfo()
    {
    return getInfoFactory().createTapsInfo( flowStep.getConfig(), getSinkTaps(), TapKind.SINK, getID(), ProcessType.step, flowStep.getFlow().getTags(), appId );
    }

  protected abstract Collection<Tap> getSourceTaps();

  protected abstract Collection<Tap> getSinkTaps();

  public TapsInfo getTrapTapInfo()
    {
    return getInfoFactory().createTapsInfo( flowStep.getConfig(), flowStep.getTraps(), TapKind.TRAP, getID(), ProcessType.step, flowStep.getFlow().getTags(), appId );
    }

  public Collection<FlowNodeInfo> getChildNodeInfo()
    {
    return Collections.emptySet();
    }

  public Collection<FlowSliceInfo> getChildSliceInfo()
    {
    return Collections.emptySet();
    }

  public Collection<FlowSliceInfo> getChildSliceInfoFromStats( FlowStepStats stats )
    {
    return Collections.emptySet();
    }

  public Object getConfig()
    {
    return flowStep.getConfig();
    }

  public String getStatusURL()
    {
    return null;
    }

  public Map<String, String> getFlowStepDescriptor()
    {
    // invoked reflectively; null when the method is absent
    Map<String, String> flowStepDescriptor = ReflectUtil.invokeInstanceMethodIfExists( flowStep, "getFlowStepDescriptor" );

    // A missing method and a null return both end here, so callers always get a map, never null.
    if( flowStepDescriptor == null )
      flowStepDescriptor = Collections.emptyMap();

    return flowStepDescriptor;
    }
  }
