/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow;

import cascading.flow.planner.process.FlowNodeGraph;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import java.util.Map;
import java.util.Set;

/** A unit of work of a flow; see BaseFlowStep. getSources/getSinks are the 2.x names of getSourceTaps/getSinkTaps. */
public interface FlowStep
  {
  String getID();

  String getName();

  Flow getFlow();

  String getFlowID();

  Object getConfig();

  Set<Tap> getSources();

  Set<Tap> getSinks();

  Set<Tap> getSourceTaps();

  Set<Tap> getSinkTaps();

  Set<Tap> getTraps();

  FlowStepStats getFlowStepStats();

  Map<String, String> getProcessAnnotations();

  FlowNodeGraph getFlowNodeGraph();
  }
