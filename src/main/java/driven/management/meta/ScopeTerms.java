/*
 * Catalogues which field keys a scope result can carry and what they mean. Fixed arrays pick out
 * the result, common, info and stats key groups, and the static block fills insertion-ordered
 * description maps for a subset of those keys. The closing sets turn the arrays into unordered
 * lookup sets. Keys come from CascadingFields, InfoFields and StatsFields, and the stats groups
 * are joined with the inherited flatten helper. Static initializers run in textual order, so every
 * array above is built before the sets at the end read it.
 */
package driven.management.meta;

import driven.com.google.common.collect.Sets;
import driven.management.util.StringUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ScopeTerms extends Terms
  {

  /**
   * Holds the values of the StatsFields keys as they are when ScopeTerms loads. STATUS and
   * DURATION are not final there, so reassigning them later would not change this array.
   */
  public static final String[] DEFAULT_RESULT_FIELDS = new String[]{CascadingFields.TYPE, CascadingFields.ID, CascadingFields.NAME, StatsFields.STATUS, StatsFields.DURATION};

  public static final String[] ID_ONLY_FIELDS = new String[]{CascadingFields.ID};

  /**
   * COMMON_TERMS below is a set built from exactly these four keys.
   */
  public static final String[] COMMON_FIELDS = new String[]{CascadingFields.ID, CascadingFields.NAME, CascadingFields.TYPE, CascadingFields.SLICE_KIND};
  // note the display order of the following sets doesn't reflect their order in JSON

  public static final Map<String, String> COMMON_SCOPE_DESC = new LinkedHashMap<String, String>();

  /**
   * Twelve info keys. The first is the literal "parentID", the same text as TapFields.PARENT_ID,
   * rather than a mapped constant. Only five of these keys get an entry in INFO_DESC.
   */
  public static final String[] INFO_FIELDS = new String[]
    {
      "parentID",
      InfoFields.PARENTS_DOT_ID,
      InfoFields.PARENTS_DOT_TYPE,
      CascadingFields.OWNER,
      InfoFields.TAGS,
      InfoFields.PARENT_PROCESS_ID,
      InfoFields.VERSION,
      InfoFields.PROCESS_ID,
      InfoFields.STATUS_URL,
      InfoFields.GRAPH,
      InfoFields.SOURCES,
      InfoFields.SINKS,
    };

  // driven derived
  public static final String[] STATS_FIELDS = flatten(
    new String[]{StatsFields.STATUS, StatsFields.STATUS_TIME, StatsFields.DURATION},
    StatsFields.TIME_NAMES,
    StatsFields.DURATIONS,
    StatsFields.DIAGNOSTIC_STATS_NAMES,
    StatsFields.FAILURE_NAMES
  );

  // from hadoop
  public static final String[] HADOOP_STATS_FIELDS = flatten(
    new String[]{StatsFields.TASK_ID, StatsFields.JOB_ID, StatsFields.TRACKER_URL, StatsFields.COUNTERS, StatsFields.TRACE, StatsFields.ATTEMPTS, StatsFields.STATE},
    StatsFields.HADOOP_DIAGNOSTIC_STATS_NAMES
  );

  /**
   * Maps a field key to its help text. LinkedHashMap iterates in the order of the puts in the
   * static block below.
   */
  public static final Map<String, String> INFO_DESC = new LinkedHashMap<String, String>();
  public static final Map<String, String> STATS_DESC = new LinkedHashMap<String, String>();

  /**
   * Fills the three description maps. If a key were put twice, it would keep its first position
   * but take the last text.
   */
  static
    {
    COMMON_SCOPE_DESC.put(CascadingFields.ID, "the unique driven id");
    COMMON_SCOPE_DESC.put(CascadingFields.NAME, "the name (user-defined application name. defaults to name of job JAR if none provided - see Cascading API class AppProps.setApplicationName)");
    // The list of allowed types is computed from ProcessType.values() when the class loads, so it
    // follows that type without any edit here.
    COMMON_SCOPE_DESC.put(CascadingFields.TYPE, "the object type. one of: " + StringUtil.join(ProcessType.values(), ','));
    COMMON_SCOPE_DESC.put(CascadingFields.SLICE_KIND, "the platform slice kind: MAPPER,REDUCER (Hadoop only. set only on slice type)");

    INFO_DESC.put(CascadingFields.OWNER, "the owner (usually the system account name that executes the cascading job)");
    INFO_DESC.put(InfoFields.TAGS, "user-defined object tags (for application tags see Cascading API class AppProps.addTags)");
    INFO_DESC.put(InfoFields.PARENT_PROCESS_ID, "the parent process id (set to job id on Hadoop. defined on slice type only)");
    INFO_DESC.put(InfoFields.PROCESS_ID, "the process id (on Hadoop, set to task ID on slice type, job ID on step type. undefined elsewhere)");
    INFO_DESC.put(InfoFields.STATUS_URL, "the task status URL (Hadoop only - the jobtracker URL of the step job. set only on step type)");

    // stats

    STATS_DESC.put(StatsFields.STATUS, "the status of the current process. one of: " + StringUtil.join(ProcessStatus.values(), ','));
    STATS_DESC.put(StatsFields.DURATION, "the duration of the current process, by default finishedTime-startTime");
    STATS_DESC.put(StatsFields.PENDING_TIME, "when the process object was created");
    STATS_DESC.put(StatsFields.START_TIME, "when the process object was started");
    STATS_DESC.put(StatsFields.SUBMIT_TIME, "when the process object was submitted for execution");
    STATS_DESC.put(StatsFields.RUN_TIME, "when the process object began execution");
    STATS_DESC.put(StatsFields.FINISHED_TIME, "when the process object completed execution via success, failure or stopped");

    STATS_DESC.put(StatsFields.STATUS_TIME, "when the current status started");
    // All ten pair keys in StatsFields.DURATIONS share this one text. For example, the
    // PENDING_TIME:START_TIME pair and the RUN_TIME:FINISHED_TIME pair read alike.
    for( String timeName : StatsFields.DURATIONS )
      STATS_DESC.put(timeName, "status duration between each state");

    STATS_DESC.put(StatsFields.TUPLES_READ, "number of tuples read");
    STATS_DESC.put(StatsFields.TUPLES_WRITTEN, "number of tuples written");
    STATS_DESC.put(StatsFields.TUPLES_TRAPPED, "number of tuples trapped");
    STATS_DESC.put(StatsFields.TUPLES_SPILLED, "number of tuples spilled - currently from CoGroup only");

    STATS_DESC.put(StatsFields.STEP_TUPLES_READ, "number of tuples read as input to step (Hadoop only)");
    STATS_DESC.put(StatsFields.STEP_TUPLES_WRITTEN, "number of tuples written as output of step (Hadoop only)");
    STATS_DESC.put(StatsFields.TASK_RETRY_COUNT, "number of execution retries due to task failure. (Hadoop only)");

    STATS_DESC.put(StatsFields.BYTES_READ, "total data read in bytes. (in Hadoop this is HDFS bytes read + external bytes read)");
    STATS_DESC.put(StatsFields.BYTES_WRITTEN, "total data written in bytes. (in Hadoop this is HDFS bytes written + external bytes written)");
    STATS_DESC.put(StatsFields.MAX_MEMORY_USAGE, "estimate of max physical memory used during execution. (Hadoop only - derived from org.apache.hadoop.mapred.Task$Counter.COMMITTED_HEAP_BYTES)");
    STATS_DESC.put(StatsFields.MAX_EXEC_TASK_COUNT, "maximum number of concurrent executing tasks. (Hadoop only - currently only available at step level)");
    STATS_DESC.put(StatsFields.EXEC_TASK_COUNT_AVERAGE, "average number of concurrent executing tasks. (Hadoop only - currently only available at step level)");

    STATS_DESC.put(StatsFields.FAILED_BRANCH_NAME, "name of the pipe branch that failed");
    STATS_DESC.put(StatsFields.FAILED_PIPE_LOCATION, "line of code the failed Pipe was instantiated from");
    STATS_DESC.put(StatsFields.FAILED_CAUSE, "exception and message causing the failure");
    STATS_DESC.put(StatsFields.FAILED_METHOD_LOCATION, "line of code the cause was thrown");
    }

  /**
   * HashSet drops order and duplicates. The unmodifiable wrapper makes add or remove through these
   * fields throw UnsupportedOperationException.
   */
  public static final Set<String> COMMON_TERMS = Collections.unmodifiableSet(Sets.newHashSet(COMMON_FIELDS));

  public static final Set<String> INFO_TERMS = Collections.unmodifiableSet(Sets.newHashSet(INFO_FIELDS));

  /**
   * Union of the 32 entries of STATS_FIELDS (3 keys, 5 time names, 10 durations, 9 diagnostic and
   * 5 failure keys) and the 13 entries of HADOOP_STATS_FIELDS (7 keys plus 6), with any duplicates
   * collapsed.
   */
  public static final Set<String> STATS_TERMS = Collections.unmodifiableSet(newHashSetOver(Sets.newHashSet(STATS_FIELDS), Sets.newHashSet(HADOOP_STATS_FIELDS)));

  /**
   * contains is true exactly for keys listed in COMMON_FIELDS, INFO_FIELDS, STATS_FIELDS or
   * HADOOP_STATS_FIELDS. It is declared last because it reads the three sets above.
   */
  public static final Set<String> KNOWN_TERMS = Collections.unmodifiableSet(newHashSetOver(COMMON_TERMS, INFO_TERMS, STATS_TERMS));
  }
