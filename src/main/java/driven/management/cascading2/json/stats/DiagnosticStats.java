/*
 * Holds nullable totals for one stats scope, sums other instances into it and writes the result as
 * JSON fields. A null field means no value was recorded and is left out of the output, which lets
 * addInto tell an absent value from zero. Callers fill an instance through the public fields or
 * putCounters, fold others in with addInto and set collectiveDuration. They then call
 * finalizeAndWriteToJson, which also derives effective parallelism.
 */
package driven.management.cascading2.json.stats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.management.meta.StatsFields;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DiagnosticStats
  {
  // these attributes facilitate statistics aggregation.
  public Long bytesRead = null;
  public Long bytesWritten = null;
  public Long tuplesRead = null;
  public Long tuplesWritten = null;

  public Long tuplesTrapped = null;
  public Long tuplesSpilled = null;

  public Long taskRetryCount = null;
  public Long maxMemoryUsage = null;

  public Long countMappers = null;
  public Long countReducers = null;
  public Long totalSliceRunTime = null;

  /**
   * Starts at zero, so effective parallelism is skipped until setCollectiveDuration supplies a
   * positive value. addInto never changes it.
   */
  public Long collectiveDuration = 0L;

  private Map<String, Map<String, Long>> counters = new HashMap<>();

  public void finalizeAndWriteToJson( JsonGenerator jsonGenerator, boolean writeCounters ) throws JsonProcessingException, IOException
    {
    if( tuplesRead != null )
      jsonGenerator.writeNumberField( StatsFields.TUPLES_READ, tuplesRead );

    if( tuplesWritten != null )
      jsonGenerator.writeNumberField( StatsFields.TUPLES_WRITTEN, tuplesWritten );

    if( tuplesTrapped != null )
      jsonGenerator.writeNumberField( StatsFields.TUPLES_TRAPPED, tuplesTrapped );

    if( tuplesSpilled != null )
      jsonGenerator.writeNumberField( StatsFields.TUPLES_SPILLED, tuplesSpilled );

    if( taskRetryCount != null )
      jsonGenerator.writeNumberField( StatsFields.TASK_RETRY_COUNT, taskRetryCount );

    if( maxMemoryUsage != null )
      jsonGenerator.writeNumberField( StatsFields.MAX_MEMORY_USAGE, maxMemoryUsage );

    // Mapper and reducer counts are each written twice with the same value: once under the mapper
    // or reducer field and once under the split or partition field.
    if( countMappers != null )
      {
      jsonGenerator.writeNumberField( StatsFields.COUNT_MAPPERS, countMappers );
      jsonGenerator.writeNumberField( StatsFields.COUNT_SPLITS, countMappers );
      }

    if( countReducers != null )
      {
      jsonGenerator.writeNumberField( StatsFields.COUNT_REDUCERS, countReducers );
      jsonGenerator.writeNumberField( StatsFields.COUNT_PARTITIONS, countReducers );
      }

    if( bytesRead != null )
      jsonGenerator.writeNumberField( StatsFields.BYTES_READ, bytesRead );

    if( bytesWritten != null )
      jsonGenerator.writeNumberField( StatsFields.BYTES_WRITTEN, bytesWritten );

    // Example for the parallelism field written just below: totalSliceRunTime 120000 and
    // collectiveDuration 60000 give 2.0. A zero duration skips the field instead of dividing by
    // zero.
    if( totalSliceRunTime != null )
      jsonGenerator.writeNumberField( StatsFields.TOTAL_SLICE_RUNTIME, totalSliceRunTime );

    // add this only when totalSliceRunTime is set and collectiveDuration is positive
    if( totalSliceRunTime != null && collectiveDuration > 0 )
      jsonGenerator.writeNumberField( StatsFields.EFFECTIVE_PARALLELISM, (double) totalSliceRunTime / collectiveDuration );

    if( writeCounters )
      writeCounters( jsonGenerator );
    }

  private void writeCounters( JsonGenerator jsonGenerator ) throws IOException
    {
    jsonGenerator.writeObjectFieldStart( StatsFields.COUNTERS );

    // Each group is written as a nested object of its counters, so a group named a.b appears under
    // the key a:b.
    for( String group : counters.keySet() )
      jsonGenerator.writeObjectField( group.replace( '.', ':' ), counters.get( group ) ); // dots in group names become colons

    jsonGenerator.writeEndObject();
    }

  public void setCollectiveDuration( Long collectiveDuration )
    {
    this.collectiveDuration = collectiveDuration;
    }

  /**
   * Each field is summed only when the incoming value is non-null, and a null local value takes
   * the incoming value as is. So null plus 5 gives 5, 3 plus 5 gives 8, and a field that is null
   * on both sides stays null and is not written. maxMemoryUsage and collectiveDuration are not
   * touched.
   */
  public void addInto( DiagnosticStats incoming )
    {
    if( incoming.bytesRead != null )
      bytesRead = bytesRead == null ? incoming.bytesRead : bytesRead + incoming.bytesRead;

    if( incoming.bytesWritten != null )
      bytesWritten = bytesWritten == null ? incoming.bytesWritten : bytesWritten + incoming.bytesWritten;

    if( incoming.tuplesRead != null )
      tuplesRead = tuplesRead == null ? incoming.tuplesRead : tuplesRead + incoming.tuplesRead;

    if( incoming.tuplesWritten != null )
      tuplesWritten = tuplesWritten == null ? incoming.tuplesWritten : tuplesWritten + incoming.tuplesWritten;

    if( incoming.tuplesTrapped != null )
      tuplesTrapped = tuplesTrapped == null ? incoming.tuplesTrapped : tuplesTrapped + incoming.tuplesTrapped;

    if( incoming.tuplesSpilled != null )
      tuplesSpilled = tuplesSpilled == null ? incoming.tuplesSpilled : tuplesSpilled + incoming.tuplesSpilled;

    if( incoming.taskRetryCount != null )
      taskRetryCount = taskRetryCount == null ? incoming.taskRetryCount : taskRetryCount + incoming.taskRetryCount;

    // ignore maxMemory

    if( incoming.countMappers != null )
      countMappers = countMappers == null ? incoming.countMappers : countMappers + incoming.countMappers;

    if( incoming.countReducers != null )
      countReducers = countReducers == null ? incoming.countReducers : countReducers + incoming.countReducers;

    if( incoming.totalSliceRunTime != null )
      totalSliceRunTime = totalSliceRunTime == null ? incoming.totalSliceRunTime : totalSliceRunTime + incoming.totalSliceRunTime;

    addCounters( incoming.counters );
    }

  /**
   * Sums counters group by group. A missing non-empty group is created first, then each counter
   * adds to the existing value or is copied when absent. For example, {g:{c:2}} added to {g:{c:3}}
   * gives {g:{c:5}}.
   */
  private void addCounters( Map<String, Map<String, Long>> incomingCounters )
    {
    // nothing to add
    if( incomingCounters.isEmpty() )
      return;

    for( Map.Entry<String, Map<String, Long>> incomingGroup : incomingCounters.entrySet() )
      {
      Map<String, Long> dstCounterGroup = counters.get( incomingGroup.getKey() );

      // An empty incoming group creates nothing. Its loop below has no entries, so a null
      // dstCounterGroup is never dereferenced.
      if( !incomingGroup.getValue().isEmpty() && dstCounterGroup == null ) // skip empty groups
        {
        dstCounterGroup = new HashMap<>();

        counters.put( incomingGroup.getKey(), dstCounterGroup );
        }

      for( Map.Entry<String, Long> incomingCounter : incomingGroup.getValue().entrySet() )
        {
        // when value is not available in local counters, take the added value as is
        Long counterValue = dstCounterGroup.get( incomingCounter.getKey() );
        long amount = counterValue == null ? incomingCounter.getValue() : counterValue + incomingCounter.getValue();

        dstCounterGroup.put( incomingCounter.getKey(), amount );
        }
      }
    }

  /**
   * Unlike addCounters, this replaces rather than sums. Each non-empty incoming group gets a new
   * map that overwrites any group of the same name, and its counters are then copied in, so
   * earlier values for that group are lost.
   */
  public void putCounters( Map<String, Map<String, Long>> sliceCounters )
    {
    // nothing to put
    if( sliceCounters.isEmpty() )
      return;

    for( Map.Entry<String, Map<String, Long>> sliceCounterGroup : sliceCounters.entrySet() )
      {
      if( !sliceCounterGroup.getValue().isEmpty() )
        counters.put( sliceCounterGroup.getKey(), new HashMap<String, Long>() );

      for( Map.Entry<String, Long> sliceCounter : sliceCounterGroup.getValue().entrySet() )
        counters.get( sliceCounterGroup.getKey() ).put( sliceCounter.getKey(), sliceCounter.getValue() );
      }
    }
  }
