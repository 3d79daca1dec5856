/*
 * Exposes a Cascading flow step run on Hadoop as info objects. It resolves the step's
 * HadoopStepStats lazily through the step's job and caches them, then derives the process id,
 * status URL and per-task slice infos from those stats. Child nodes come from the step's JobConf
 * rather than from stats: there is always a mapper node, and a reducer node only when reduce tasks
 * are configured. Slice and node infos are built by the info factory, which must be a
 * Cascading2InfoFactory for node creation.
 */
package driven.management.cascading2.info.hadoop;

import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.FlowStepJob;
import cascading.stats.FlowStepStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading2.info.Cascading2FlowStepInfo;
import driven.management.cascading2.info.Cascading2InfoFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.hadoop.mapred.JobConf;

public class HadoopFlowStepInfo extends Cascading2FlowStepInfo {

  /**
   * Cached stats that stay null until the step job exists, so every caller of getStats must handle
   * a null result.
   */
  private HadoopStepStats stepStats;

  public HadoopFlowStepInfo(InfoFactory infoFactory, String appId, FlowStep flowStep) {
    super(infoFactory, appId, flowStep);
  }

  protected HadoopStepStats getStats() {
    if (stepStats != null) {
      return stepStats;
    }

    // resolve the stats through the step job and cache them
    FlowStepJob flowStepJob = ((BaseFlowStep)flowStep).getFlowStepJob(null, null);

    // With no job there are no stats, and nothing is cached here, so a later call tries again.
    if (flowStepJob == null) {
      return null;
    }

    stepStats = (HadoopStepStats)flowStepJob.getStepStats();
    return stepStats;
  }

  @Override
  public String getProcessID() {
    if (getStats() == null) {
      return null;
    }

    return getStats().getJobID();
  }

  /**
   * Return child slice metrics of a Flow Step for the hadoop platform
   */
  @Override
  public Collection<FlowSliceInfo> getChildSliceInfoFromStats(FlowStepStats inputStats) {
    HadoopStepStats stepStats = (HadoopStepStats)inputStats;
    // One slice info is made per task entry, keyed by its task id; an empty map yields an
    // immutable empty set instead.
    Map<String, HadoopSliceStats> taskStats = stepStats.getTaskStats();
    if (taskStats.isEmpty()) {
      return Collections.emptySet();
    }

    List<FlowSliceInfo> results = new ArrayList<FlowSliceInfo>(taskStats.size());

    Iterator<Entry<String, HadoopSliceStats>> tasksIt = taskStats.entrySet().iterator();
    while (tasksIt.hasNext()) {
      Entry<String, HadoopSliceStats> e = tasksIt.next();
      String sliceID = e.getKey();
      HadoopSliceStats sliceStats = e.getValue();
      FlowSliceInfo flowSliceInfo = getInfoFactory().createFlowSliceInfo(flowStep, null, sliceStats, sliceID, appId);
      results.add(flowSliceInfo);
    }

    return results;
  }

  @Override
  public Collection<FlowNodeInfo> getChildNodeInfo() {
    // Insertion order keeps the mapper node ahead of the reducer node.
    Set<FlowNodeInfo> results = new LinkedHashSet<FlowNodeInfo>();

    FlowNodeInfo mapperNode = ((Cascading2InfoFactory)getInfoFactory()).createFlowNodeInfo(getAppId(), flowStep, HadoopSliceStats.Kind.MAPPER.name());
    results.add(mapperNode);

    // don't bother presenting reducers unless we actually have some
    JobConf conf = (JobConf)getConfig();
    // A map-only job, for example one configured with zero reduce tasks, gets just the mapper
    // node.
    if (conf.getNumReduceTasks() == 0) {
      return results;
    }

    FlowNodeInfo reducerNode = ((Cascading2InfoFactory)getInfoFactory()).createFlowNodeInfo(getAppId(), flowStep, HadoopSliceStats.Kind.REDUCER.name());
    results.add(reducerNode);

    return results;
  }

  @Override
  public Collection<FlowSliceInfo> getChildSliceInfo() {
    HadoopStepStats stepStats = getStats();
    if (stepStats == null) {
      return Collections.emptySet();
    }
    // Refreshes the task detail before the task map is read, so the slices reflect the latest
    // capture.
    stepStats.captureDetail(false);

    return getChildSliceInfoFromStats(stepStats);
  }


  @Override
  public String getStatusURL() {
    HadoopStepStats stepStats = getStats();
    if (stepStats == null) {
      return null;
    }

    return stepStats.getStatusURL();
  }

  protected Collection<Tap> getSources() {
    return flowStep.getSources();
  }

  protected Collection<Tap> getSinks() {
    return flowStep.getSinks();
  }

}
