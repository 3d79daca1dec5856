/*
 * Adapts a Cascading 3 flow step to the step-info model: it reports the step's process ID, status
 * URL, taps and process annotations, and builds node and slice info objects through the shared
 * InfoFactory. Step statistics are fetched lazily by getStats and cached in stepStats. The running
 * FlowStepJob's stats are preferred, with the step's own stats as the fallback. Callers treat a
 * null result as no stats being available yet. Slice info is built by first asking the stats for
 * attempt-level detail and then walking each node's slice children.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.FlowStepJob;
import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.util.URLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cascading3FlowStepInfo extends FlowStepInfo {
  private static final Logger LOG = LoggerFactory.getLogger(Cascading3FlowStepInfo.class);

  /**
   * Cached step statistics; it stays null until a lookup returns a value, so later calls retry the
   * lookup.
   */
  private FlowStepStats stepStats;

  public Cascading3FlowStepInfo(InfoFactory infoFactory, String appId, FlowStep flowStep) {
    super(infoFactory, appId, flowStep);
  }

  protected FlowStepStats getStats() {
    if (stepStats != null) {
      return stepStats;
    }
    // The cast assumes every step handled here is a BaseFlowStep; any other implementation throws
    // ClassCastException.
    FlowStepJob flowStepJob = ((BaseFlowStep) flowStep).getFlowStepJob();
    if (flowStepJob != null) {
      stepStats = flowStepJob.getStepStats();
    } else {
      // A NullPointerException from the fallback is treated as stats being unavailable; it is
      // logged at debug and not cached, so the next call tries again.
      try {
        stepStats = flowStep.getFlowStepStats();
      } catch (NullPointerException exception) {
        LOG.debug("{} threw {} on getFlowStepStats()", flowStep.getClass().getSimpleName(),
                  exception.getClass().getSimpleName());
        LOG.debug("{}", exception);
        return null;
      }
    }
    return stepStats;
  }

  public FlowStep getFlowStep() {
    return flowStep;
  }

  @Override
  public String getProcessID() {
    // getStats is called twice; the second call returns the cached value when the first was
    // non-null.
    if (getStats() == null) {
      return null;
    }
    return getStats().getProcessStepID();
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Collection<Tap> getSourceTaps() {
    return flowStep.getSourceTaps();
  }

  @Override
  protected Collection<Tap> getSinkTaps() {
    return flowStep.getSinkTaps();
  }


  @Override
  public Collection<FlowNodeInfo> getChildNodeInfo() {
    // Reads stats straight from the step instead of through getStats, so no attempt detail is
    // captured here; null stats give an empty list.
    FlowStepStats stepStats = flowStep.getFlowStepStats();
    if (stepStats == null) {
      return Collections.emptyList();
    }
    List<FlowNodeStats> nodeStats = stepStats.getFlowNodeStats();

    List<FlowNodeInfo> results = new ArrayList<FlowNodeInfo>();

    // One node info per node stats entry, in list order; the factory looks the node's stats up
    // again by node ID to get its kind.
    for (FlowNodeStats flowNodeStats : nodeStats) {
      FlowNodeInfo flowNodeInfo =
          getInfoFactory().createFlowNodeInfo(appId, flowStep, flowNodeStats.getFlowNode());
      results.add(flowNodeInfo);
    }
    return results;
  }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfoFromStats(FlowStepStats inputStats) {
    // inputStats must not be null; a step with no nodes yields an empty set.
    List<FlowNodeStats> nodeStatsList = inputStats.getFlowNodeStats();
    if (nodeStatsList.isEmpty()) {
      return Collections.emptySet();
    }

    List<FlowSliceInfo> results = new ArrayList<FlowSliceInfo>();

    for (FlowNodeStats flowNodeStats : nodeStatsList) {
      Collection<FlowSliceStats> children = flowNodeStats.getChildren();
      for (FlowSliceStats child : children) {
        // Each slice of each node becomes one info, keyed by the slice's own ID.
        results.add(getInfoFactory().createFlowSliceInfo(
            flowStep, flowNodeStats.getFlowNode(), child, child.getID(), appId));
      }
    }
    return results;
  }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfo() {
    FlowStepStats stepStats = getStats();
    if (stepStats == null) {
      return Collections.emptySet();
    }
    // Captures per-attempt detail so that the node stats carry slice children to walk.
    stepStats.captureDetail(CascadingStats.Type.ATTEMPT);
    return getChildSliceInfoFromStats(stepStats);
  }

  @Override
  public String getStatusURL() {
    FlowStepStats stepStats = getStats();
    if (stepStats == null) {
      return null;
    }
    // The status URL from the stats is normalized by URLUtil.fixMissingHttpProtocol before it is
    // returned.
    return URLUtil.fixMissingHttpProtocol(stepStats.getProcessStatusURL());
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> getProcessAnnotations() {
    // A null step yields an empty map instead of a null.
    return getFlowStep() != null ? getFlowStep().getProcessAnnotations() : Collections.EMPTY_MAP;
  }

}
