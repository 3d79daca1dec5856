/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow;

/** Counters of a slice; their group is this enum's class name. */
public enum SliceCounters
  {
    Tuples_Read, Tuples_Written
  }
