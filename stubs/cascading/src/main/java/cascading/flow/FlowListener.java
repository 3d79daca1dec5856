/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow;

/** Told of a flow's life; the host calls it through Flow.fireOnStarting() and the like. */
public interface FlowListener
  {
  void onStarting( Flow flow );

  void onStopping( Flow flow );

  void onCompleted( Flow flow );

  /** Returns true when the throwable was handled and need not be rethrown. */
  boolean onThrowable( Flow flow, Throwable throwable );
  }
