/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow;

import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.graph.FlowElementGraph;

import org.jgrapht.Graph;

public class Flows
  {
  /**
   * The step graph the flow was given. 2.x callers read it as cascading.flow.planner.FlowStepGraph,
   * 3.x callers as cascading.flow.planner.process.FlowStepGraph: the type is the caller's, and the
   * flow must have been given a graph of that type.
   */
  public static <G extends Graph<FlowStep, ?>> G getStepGraphFrom( Flow flow )
    {
    return (G) flow.stepGraph;
    }

  /** The flow's element graph, 2.x shape. */
  public static ElementGraph getPipeGraphFrom( Flow flow )
    {
    return flow.elementGraph;
    }

  /** The same graph, 3.x shape. */
  public static FlowElementGraph getFlowElementGraphFrom( Flow flow )
    {
    return flow.elementGraph;
    }
  }
