/*
 * Adds statistics fields to ScopeMeta and is the shared parent of AppMeta and FlowMeta. The fields
 * cover spans between pairs of lifecycle timestamps, bytes and tuples read and written, spill,
 * record, CPU and count totals, and parallelism. It declares no validate override, so the
 * inherited checks apply to these attributes. Each field's Searchable type marks how it is
 * indexed: DateTime, Duration, Bytes or Numeric.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;
import driven.search.SearchType;
import driven.search.Searchable;

import java.util.Map;

public class ScopeStatsMeta extends ScopeMeta
  {
  /**
   * The only DateTime field here; the pendingTime, startTime, submitTime, runTime and finishedTime
   * fields it pairs below are declared in ScopeMeta.
   */
  @Searchable( type = SearchType.DateTime )
  @NullAllowed
  public Number lastUpdateTime;

  /**
   * Each of these ten fields joins two ScopeMeta timestamp names and is tagged as a Duration
   * rather than a DateTime.
   */
  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number pendingTimeStartTime;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number pendingTimeSubmitTime;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number pendingTimeRunTime;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number pendingTimeFinishedTime;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number startTimeSubmitTime;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number startTimeRunTime;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number startTimeFinishedTime;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number submitTimeRunTime;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number submitTimeFinishedTime;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number runTimeFinishedTime;

  /**
   * Tagged as Bytes, unlike the tuple and record counts, which are tagged Numeric.
   */
  @Searchable( type = SearchType.Bytes )
  @NullAllowed
  public Number bytesRead;

  @Searchable( type = SearchType.Bytes )
  @NullAllowed
  public Number bytesWritten;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number tuplesRead;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number tuplesWritten;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number tuplesTrapped;

  /**
   * Allows null like its neighbours but has no Searchable marker, whereas the CoGroup and HashJoin
   * spill counts below are searchable.
   */
  @NullAllowed
  public Number tuplesSpilled;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number tuplesSpilledCoGroup;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number tuplesSpilledHashJoin;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number recordsRead;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number recordsWritten;

  @Searchable( type = SearchType.Duration )
  @NullAllowed
  public Number cpuTime;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number countFlows;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number countSteps;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number countNodes;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number countSlices;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number countMappers;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number countReducers;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number taskRetryCount;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number countSplits;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number countPartitions;

  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number totalSliceRunTime;

  /**
   * Declared as Object while tagged Numeric, so the declared type does not restrict it to a
   * Number.
   */
  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Object effectiveParallelism;

  /**
   * Allows null but has no Searchable marker.
   */
  @NullAllowed
  public Number lastCounterFetchTime;


  /**
   * Only hands the map to ScopeMeta; the fields above are not filled from it here.
   */
  public ScopeStatsMeta( Map objMap )
    {
    super( objMap );
    }
  }
