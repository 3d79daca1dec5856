/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner.graph;

import cascading.pipe.Pipe;

/** A head or tail boundary vertex; only the type the plug-in tests for, the stand-in adds none. */
public class Extent extends Pipe
  {
  }
