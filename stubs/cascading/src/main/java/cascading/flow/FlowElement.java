/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow;

/** A vertex of an element graph: a Tap or a Pipe. */
public interface FlowElement
  {
  /** Where in user code the element was created. */
  String getTrace();
  }
