/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.pipe;

/** Only the type the plug-in tests for. */
public abstract class CoGroup extends Splice
  {
  }
