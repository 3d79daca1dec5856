/*
 * Holds counter values keyed by group and then by counter name. They are filled from a
 * ProvidesCounters source or merged from other instances, then written to JSON either raw or
 * summed under alias names. Both levels of the map are synchronized maps. Steps that span several
 * reads or updates also lock the outer map, so iteration and read-then-write updates see a
 * consistent state. One alias table is shared by all instances and is built once when the class
 * loads.
 */
package driven.management.cascading3.metrics;

import cascading.stats.ProvidesCounters;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.meta.StatsFields;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AggregateMetrics {

  /**
   * The outer key is the counter group and the inner key is the counter name; the inner maps are
   * created by putCounters or aggregate.
   */
  private final Map<String, Map<String, Long>> counters = Collections.synchronizedMap( new HashMap<String, Map<String, Long>>() );

  /**
   * Without a provider this stays at construction time; putCounters only moves it forward through
   * Math.max.
   */
  private Long lastSuccessfulCounterFetchTime = System.currentTimeMillis();

  private static final MetricAliases aliases = new MetricAliases();

  /**
   * The provider's fetch time is taken before putCounters, so the later Math.max compares that
   * value with itself. A null provider leaves the creation time and no counters.
   */
  public AggregateMetrics( ProvidesCounters providesCounters ) {
    if( providesCounters != null ) {
      lastSuccessfulCounterFetchTime = providesCounters.getLastSuccessfulCounterFetchTime();
    }
    putCounters( providesCounters );
  }

  public AggregateMetrics() {
    this( null );
  }

  /**
   * Counters whose qualified names resolve to the same alias are summed into one field, even
   * across groups; for example 4 and 6 become one field of 10. Counters with no alias are dropped.
   * Totals are gathered under the lock and written after it is released.
   */
  public void writeAliasedMetrics( final JsonGenerator jsonGenerator ) throws IOException {
    final Map<String, Long> counterMap = new HashMap<String, Long>();

    synchronized( counters ) {
      for( Map.Entry<String, Map<String, Long>> entry : counters.entrySet() ) {
        final String group = entry.getKey();
        final Map<String, Long> map = entry.getValue();

        for( Map.Entry<String, Long> counter : map.entrySet() ) {
          final String key = counter.getKey();
          final String alias = aliases.resolve( group, key );

          if( alias != null ) {
            Long value = counter.getValue();
            if( counterMap.containsKey( alias ) ) {
              value = counterMap.get( alias ) + value;
            }

            counterMap.put( alias, value );
          }
        }
      }
    }

    for( Map.Entry<String, Long> entry : counterMap.entrySet() ) {
      jsonGenerator.writeNumberField( entry.getKey(), entry.getValue() );
    }
  }

  public void writeCounters( JsonGenerator jsonGenerator ) throws IOException {
    if( lastSuccessfulCounterFetchTime != null ) {
      jsonGenerator.writeNumberField( StatsFields.LAST_COUNTER_FETCH_TIME, lastSuccessfulCounterFetchTime );
    }

    write( jsonGenerator, StatsFields.COUNTERS, counters );
  }

  /**
   * Writes one nested object per group, with dots in the group name turned into colons, so group
   * a.b.c becomes field a:b:c. The lock keeps the group set from changing mid-iteration.
   */
  private void write( JsonGenerator jsonGenerator, String name, Map<String, Map<String, Long>> items ) throws IOException {
    synchronized( counters ) {
      jsonGenerator.writeObjectFieldStart( name );

      for( Map.Entry<String, Map<String, Long>> entry : items.entrySet() ) {
        String group = entry.getKey();
        Map<String, Long> groupCounters = entry.getValue();

        jsonGenerator.writeObjectFieldStart( group.replace( '.', ':' ) );
        for( Map.Entry<String, Long> counter : groupCounters.entrySet() ) {
          jsonGenerator.writeNumberField( counter.getKey(), counter.getValue() );
        }
        jsonGenerator.writeEndObject();
      }
      jsonGenerator.writeEndObject();
    }
  }

  /**
   * Copies every group from the provider into a fresh map, then stores it under the replacement
   * rules of putCounters(Map).
   */
  public void putCounters( ProvidesCounters provider ) {

    if( provider == null ) {
      return;
    }

    Map<String, Map<String, Long>> map = new HashMap<>();
    for( String group : provider.getCounterGroups() ) {
      final Map<String, Long> entries = new HashMap<String, Long>();
      for( String counterName : provider.getCountersFor( group ) ) {
        entries.put( counterName, provider.getCounterValue( group, counterName ) );
      }
      map.put( group, entries );
    }
    putCounters( map );

    lastSuccessfulCounterFetchTime = Math.max( lastSuccessfulCounterFetchTime, provider.getLastSuccessfulCounterFetchTime() );
  }

  void putCounters( Map<String, Map<String, Long>> groupedCounters ) {

    for( Map.Entry<String, Map<String, Long>> counterGroup : groupedCounters.entrySet() ) {
      // A non-empty group replaces any stored map for that group outright, so its earlier counters
      // are discarded rather than summed. An empty group leaves the stored one untouched, and the
      // loop below does nothing.
      if( !counterGroup.getValue().isEmpty() ) {
        counters.put( counterGroup.getKey(), Collections.synchronizedMap( new HashMap<>() ) );
      }
      for( Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet() ) {
        counters.get( counterGroup.getKey() ).put( addCounter.getKey(), addCounter.getValue() );
      }
    }
  }

  /**
   * Adds the other instance's counters into this one and creates any missing groups. A counter
   * absent here takes the other's value; otherwise the two are summed, so 3 here plus 5 there
   * gives 8. The other map stays locked for the whole pass, and this map is locked per group.
   */
  public void aggregate( AggregateMetrics other ) {

    Map<String, Map<String, Long>> otherCounters = other.getCounters();
    synchronized( otherCounters ) {
      for( Map.Entry<String, Map<String, Long>> counterGroup : otherCounters.entrySet() ) {
        synchronized( counters ) {
          if( !counters.containsKey( counterGroup.getKey() ) ) {
            counters.put( counterGroup.getKey(), Collections.synchronizedMap( new HashMap<>() ) );
          }
          for( Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet() ) {
            String group = counterGroup.getKey();
            String counter = addCounter.getKey();
            Long newValue = otherCounters.get( group ).get( counter );
            Long currentValue = counters.get( group ).get( counter );
            if( currentValue != null ) {
              newValue += currentValue;
            }
            counters.get( group ).put( counter, newValue );
          }
        }
      }
    }
  }

  private Map<String, Map<String, Long>> getCounters() {
    return counters;
  }
}
