/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow;

/** Counters of a step; their group is this enum's class name. */
public enum StepCounters
  {
    Tuples_Read, Tuples_Written, Tuples_Trapped
  }
