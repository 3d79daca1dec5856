/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner.graph;

import cascading.pipe.Pipe;
import cascading.tap.Tap;

import java.util.Map;

/**
 * The whole element graph of a flow. Being a cascading.flow.planner.ElementGraph, the one graph a
 * flow holds serves the 2.x and the 3.x callers.
 */
public class FlowElementGraph extends cascading.flow.planner.ElementGraph
  {
  public FlowElementGraph( Map<String, Tap> sources, Map<String, Tap> sinks, Pipe... tails )
    {
    super( sources, sinks, tails );
    }

  public FlowElementGraph( cascading.flow.planner.ElementGraph elementGraph )
    {
    super( elementGraph );
    }

  @Override
  public FlowElementGraph copyElementGraph()
    {
    return new FlowElementGraph( this );
    }
  }
