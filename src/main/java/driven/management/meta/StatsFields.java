/*
 * Defines key names for process status, timing, counters, tuple and byte totals, failure details
 * and Hadoop task data. Almost all of them come from MetaBase.createMetaMapping, called with a
 * name and one or more scope meta classes. Plain arrays then group these keys (time names,
 * diagnostics, Hadoop diagnostics, failures), and ScopeTerms concatenates those groups into its
 * field lists. The static block at the end derives DURATIONS, one colon-joined key for each
 * ordered pair of time names. It needs TIME_NAMES to be set first, which textual initialization
 * order ensures.
 */
package driven.management.meta;

import driven.management.scope.AppMeta;
import driven.management.scope.CascadeMeta;
import driven.management.scope.FlowMeta;
import driven.management.scope.NodeMeta;
import driven.management.scope.ScopeMeta;
import driven.management.scope.ScopeStatsMeta;
import driven.management.scope.SliceMeta;
import driven.management.scope.StepMeta;

/**
 * Inherits the CascadingFields keys. TYPE_STATS and COUNTER are literal strings that do not pass
 * through createMetaMapping.
 */
public class StatsFields extends CascadingFields
  {
  public static final String TYPE_STATS = "Stats";

  /**
   * The stored value is whatever createMetaMapping returns for the name. So these fields, not
   * copies of the name text, are the values to compare against.
   */
  public static final String FINISHED = MetaBase.createMetaMapping("finished", ScopeMeta.class);
  public static final String PENDING_TIME = MetaBase.createMetaMapping("pendingTime", ScopeMeta.class);
  public static final String START_TIME = MetaBase.createMetaMapping("startTime", ScopeMeta.class);
  public static final String SUBMIT_TIME = MetaBase.createMetaMapping("submitTime", ScopeMeta.class);
  public static final String RUN_TIME = MetaBase.createMetaMapping("runTime", ScopeMeta.class);
  public static final String FINISHED_TIME = MetaBase.createMetaMapping("finishedTime", ScopeMeta.class);
  /**
   * DURATION, STATUS, STATUS_TIME and LAST_UPDATE_TIME are not final, so they can be reassigned.
   * Arrays built from them, such as DIAGNOSTIC_STATS_NAMES here or the ScopeTerms lists, keep the
   * value read when they were created.
   */
  public static String DURATION = MetaBase.createMetaMapping("duration", ScopeMeta.class); // by default finishedTime-startTime
  public static String STATUS = MetaBase.createMetaMapping("status", ScopeMeta.class);
  public static String STATUS_TIME = MetaBase.createMetaMapping("statusTime", ScopeMeta.class);
  /**
   * Passed ScopeStatsMeta rather than ScopeMeta, unlike the three fields above it.
   */
  public static String LAST_UPDATE_TIME = MetaBase.createMetaMapping("lastUpdateTime", ScopeStatsMeta.class);

  public static final String THROWABLE = MetaBase.createMetaMapping("throwable", ScopeMeta.class);

  /**
   * One call can take several classes: CHILD_COUNT is passed two, and COUNTERS below is passed
   * five.
   */
  public static final String CHILD_COUNT = MetaBase.createMetaMapping("childCount", AppMeta.class, CascadeMeta.class);
  public static final String COUNTERS = MetaBase.createMetaMapping("counters", AppMeta.class, FlowMeta.class, StepMeta.class, NodeMeta.class, SliceMeta.class);
  public static final String COUNTERS_COUNTS = MetaBase.createMetaMapping("countersCounts", AppMeta.class, FlowMeta.class);
  /**
   * A literal, not a mapping result.
   */
  public static final String COUNTER = "counter";
  public static final String COUNTER_ALIASES = MetaBase.createMetaMapping("counterAliases", AppMeta.class, FlowMeta.class, StepMeta.class, NodeMeta.class, SliceMeta.class);
  public static final String DERIVED_METRICS = MetaBase.createMetaMapping("derivedMetrics", AppMeta.class, FlowMeta.class, StepMeta.class, NodeMeta.class, SliceMeta.class);

  public static final String BYTES_READ = MetaBase.createMetaMapping("bytesRead", ScopeStatsMeta.class);
  public static final String BYTES_WRITTEN = MetaBase.createMetaMapping("bytesWritten", ScopeStatsMeta.class);
  public static final String TUPLES_READ = MetaBase.createMetaMapping("tuplesRead", ScopeStatsMeta.class);
  public static final String TUPLES_WRITTEN = MetaBase.createMetaMapping("tuplesWritten", ScopeStatsMeta.class);
  public static final String TUPLES_TRAPPED = MetaBase.createMetaMapping("tuplesTrapped", ScopeStatsMeta.class);
  public static final String TUPLES_SPILLED = MetaBase.createMetaMapping("tuplesSpilled", ScopeStatsMeta.class); // only for coGroup currently

  public static final String TRACE = MetaBase.createMetaMapping("trace", SliceMeta.class);

  public static final String FAILED_BRANCH_NAME = MetaBase.createMetaMapping("failedBranchName", SliceMeta.class);
  public static final String FAILED_PIPE_LOCATION = MetaBase.createMetaMapping("failedPipeLocation", SliceMeta.class);
  /**
   * Of the four FAILED_ keys, only this one is also passed AppMeta.
   */
  public static final String FAILED_CAUSE = MetaBase.createMetaMapping("failedCause", AppMeta.class, SliceMeta.class);
  public static final String FAILED_METHOD_LOCATION = MetaBase.createMetaMapping("failedMethodLocation", SliceMeta.class);

  public static final String TASK_ID = MetaBase.createMetaMapping("taskID", SliceMeta.class); // Hadoop task id
  public static final String JOB_ID = MetaBase.createMetaMapping("jobID", SliceMeta.class);  // Hadoop job id
  public static final String PROGRESS = MetaBase.createMetaMapping("progress", SliceMeta.class);
  public static final String STATE = MetaBase.createMetaMapping("state", SliceMeta.class);
  public static final String ATTEMPT_ID = MetaBase.createMetaMapping("attemptID", SliceMeta.class);
  public static final String TASK_STATUS = MetaBase.createMetaMapping("taskStatus", SliceMeta.class);
  public static final String TRACKER_URL = MetaBase.createMetaMapping("trackerURL", SliceMeta.class);
  public static final String PROCESS_HOSTNAME = MetaBase.createMetaMapping("processHostname", SliceMeta.class);

  public static final String MAP_PROGRESS = MetaBase.createMetaMapping("mapProgress", StepMeta.class);
  public static final String REDUCE_PROGRESS = MetaBase.createMetaMapping("reduceProgress", StepMeta.class);

  // these fields provide a quick way to get counts of a given sub type
  public static final String COUNT_FLOWS = MetaBase.createMetaMapping("countFlows", ScopeStatsMeta.class);
  public static final String COUNT_STEPS = MetaBase.createMetaMapping("countSteps", ScopeStatsMeta.class);
  public static final String COUNT_NODES = MetaBase.createMetaMapping("countNodes", ScopeStatsMeta.class);
  public static final String COUNT_SLICES = MetaBase.createMetaMapping("countSlices", ScopeStatsMeta.class);
  /**
   * COUNT_MAPPERS and COUNT_REDUCERS also appear in HADOOP_DIAGNOSTIC_STATS_NAMES. The other count
   * keys are in none of the grouped arrays below.
   */
  public static final String COUNT_MAPPERS = MetaBase.createMetaMapping("countMappers", ScopeStatsMeta.class);
  public static final String COUNT_REDUCERS = MetaBase.createMetaMapping("countReducers", ScopeStatsMeta.class);
  public static final String COUNT_SPLITS = MetaBase.createMetaMapping("countSplits", ScopeStatsMeta.class);
  public static final String COUNT_PARTITIONS = MetaBase.createMetaMapping("countPartitions", ScopeStatsMeta.class);

  /**
   * LAST_COUNTER_FETCH_TIME, TOTAL_SLICE_RUNTIME and EFFECTIVE_PARALLELISM are in none of the
   * grouped arrays, so they stay out of the ScopeTerms stats lists.
   */
  public static final String LAST_COUNTER_FETCH_TIME = MetaBase.createMetaMapping("lastCounterFetchTime", ScopeStatsMeta.class);
  public static final String TASK_RETRY_COUNT = MetaBase.createMetaMapping("taskRetryCount", ScopeStatsMeta.class); // Hadoop only
  public static final String TOTAL_SLICE_RUNTIME = MetaBase.createMetaMapping("totalSliceRunTime", ScopeStatsMeta.class);
  public static final String EFFECTIVE_PARALLELISM = MetaBase.createMetaMapping("effectiveParallelism", ScopeStatsMeta.class);

  public static final String STEP_TUPLES_READ = MetaBase.createMetaMapping("stepTuplesRead", StepMeta.class); // Hadoop only
  public static final String STEP_TUPLES_WRITTEN = MetaBase.createMetaMapping("stepTuplesWritten", StepMeta.class); // Hadoop only

  public static final String MAX_MEMORY_USAGE = MetaBase.createMetaMapping("maxMemoryUsage", StepMeta.class, SliceMeta.class); // Hadoop only - derived from org.apache.hadoop.mapred.Task$Counter.COMMITTED_HEAP_BYTES
  public static final String MAX_EXEC_TASK_COUNT = MetaBase.createMetaMapping("maxExecTaskCount", StepMeta.class); // Hadoop only - set at step level only
  public static final String EXEC_TASK_COUNT_AVERAGE = MetaBase.createMetaMapping("execTaskCountAverage", StepMeta.class); // Hadoop only - set at step level only

  public static final String ATTEMPTS = MetaBase.createMetaMapping("attempts", SliceMeta.class); // Hadoop only

  /**
   * Order matters here. DURATIONS pairs each entry with every later one, so an earlier name is
   * always the left side of a pair key. FINISHED is not among these names.
   */
  public static final String[] TIME_NAMES = {PENDING_TIME, START_TIME, SUBMIT_TIME, RUN_TIME, FINISHED_TIME};

  /**
   * Nine keys. ScopeTerms appends this group after the durations in STATS_FIELDS.
   */
  public static final String[] DIAGNOSTIC_STATS_NAMES =
    {
      LAST_UPDATE_TIME, BYTES_READ, BYTES_WRITTEN,
      TUPLES_READ, TUPLES_WRITTEN, TUPLES_TRAPPED, TUPLES_SPILLED,
      STEP_TUPLES_READ, STEP_TUPLES_WRITTEN
    };

  /**
   * Six keys, which ScopeTerms adds to its Hadoop stats list after seven single keys.
   */
  public static final String[] HADOOP_DIAGNOSTIC_STATS_NAMES =
    {
      MAX_MEMORY_USAGE, MAX_EXEC_TASK_COUNT, EXEC_TASK_COUNT_AVERAGE,
      COUNT_MAPPERS, COUNT_REDUCERS, TASK_RETRY_COUNT
    };

  /**
   * Ends with THROWABLE, which is passed ScopeMeta, after the four failure keys that are passed
   * SliceMeta.
   */
  public static final String[] FAILURE_NAMES =
    {
      FAILED_BRANCH_NAME, FAILED_PIPE_LOCATION, FAILED_CAUSE, FAILED_METHOD_LOCATION,
      THROWABLE
    };

  /**
   * Sized to the number of unordered pairs of time names, n(n-1)/2. With five names that is 5*4/2
   * = 10 slots, which the block below fills exactly. The slots hold null until that block runs.
   */
  public static final String[] DURATIONS = new String[TIME_NAMES.length * (TIME_NAMES.length - 1) / 2];

  static
    {
    // count is the next free slot. For five names it runs from 0 to 10, so the array ends full.
    int count = 0;
    // Pairs come out ordered by first index, then second: (0,1) to (0,4), then (1,2) to (1,4), and
    // so on. The first entry is PENDING_TIME + ":" + START_TIME, and the last is RUN_TIME + ":" +
    // FINISHED_TIME.
    for( int i = 0; i < TIME_NAMES.length; i++ )
      {
      // Starting j at i + 1 skips self-pairs and reversed duplicates, which keeps the entry count
      // equal to the array length. Starting j lower would write past the end of the array.
      for( int j = i + 1; j < TIME_NAMES.length; j++ )
        DURATIONS[ count++ ] = TIME_NAMES[ i ] + ":" + TIME_NAMES[ j ];
      }
    }
  }
