/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats;

import java.util.Collection;

public interface ProvidesCounters
  {
  Collection<String> getCounterGroups();

  Collection<String> getCountersFor( String group );

  long getCounterValue( String group, String counter );

  /** When the counters last changed, in millis; 0 if never. */
  long getLastSuccessfulCounterFetchTime();
  }
