/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner.graph;

import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;

import java.util.List;

import org.jgrapht.Graph;

/** The element graph as the 3.x shape reads it; implemented by cascading.flow.planner.ElementGraph. */
public interface ElementGraph extends Graph<FlowElement, Scope>
  {
  List<FlowElement> predecessorListOf( FlowElement element );

  List<FlowElement> successorListOf( FlowElement element );

  ElementGraph copyElementGraph();
  }
