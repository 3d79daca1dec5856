/*
 * Turns one Hadoop map or reduce slice into a JSON object and into a DiagnosticStats summary.
 * serialize writes identity, progress, timing and one entry per attempt. It then reads the slice
 * counters once and hands them both to makeDiagnosticStats and to writeCounters. Last, it lists
 * the diagnostics and splits the last one into failure fields. makeDiagnosticStats is static and
 * public so the step serializer can build the same per-slice figures without writing JSON, and the
 * two getCounterValue overloads give it zero for any counter group or name that is absent.
 */
package driven.management.cascading2.json.stats.hadoop;

import cascading.flow.SliceCounters;
import cascading.flow.hadoop.HadoopCoGroupClosure;
import cascading.stats.CascadingStats;
import cascading.stats.hadoop.HadoopSliceStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.json.diagnostics.ExceptionTraceUtil;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.management.protocol.ProtocolConfig;
import driven.management.util.StringUtil;
import driven.management.util.URLUtil;

import java.io.IOException;
import java.util.Map;

public class HadoopFlowSliceStatsSerializer extends StatsSerializer<HadoopSliceStats> {

  public HadoopFlowSliceStatsSerializer() {
    super();
  }

  public Class<HadoopSliceStats> handledType() {
    return HadoopSliceStats.class;
  }

  /**
   * Looks an enum counter up using its declaring class name as the group and its constant name as
   * the counter name.
   */
  private static long getCounterValue(Map<String, Map<String, Long>> counters, Enum counter) {
    return getCounterValue(counters, counter.getDeclaringClass().getName(), counter.name());
  }

  /**
   * Returns 0 both when the group is missing and when the counter is missing, so an absent counter
   * cannot be told apart from a zero one.
   */
  private static long getCounterValue(Map<String, Map<String, Long>> counters, String group, String name) {
    Map<String, Long> counterGroup = counters.get(group);

    if (counterGroup == null) {
      return 0;
    }

    Long val = counterGroup.get(name);

    if (val == null) {
      return 0;
    }

    return val.longValue();
  }

  public static DiagnosticStats makeDiagnosticStats(ProtocolConfig protocolConfig, HadoopSliceStats sliceStats, Map<String, Map<String, Long>> countersIn) {
    DiagnosticStats stats = new DiagnosticStats();
    // Each slice counts as exactly one mapper or one reducer, and any kind other than MAPPER
    // counts as a reducer, so summing slices gives task totals per kind.
    if (sliceStats.getKind() == HadoopSliceStats.Kind.MAPPER) {
      stats.countMappers = 1L;
      stats.countReducers = 0L;
    } else {
      stats.countMappers = 0L;
      stats.countReducers = 1L;
    }

    if (protocolConfig.isSliceStateChangeOnly() && sliceStats.getFinishTime() == 0) {
      // only the mapper/reducer counts are reported for unfinished slices in this mode
      return stats;
    }
    
    // A caller that already holds the counters passes them in so getCounters is not called a
    // second time; passing null makes the method fetch them itself.
    Map<String, Map<String, Long>> counters = (countersIn != null) ? countersIn : sliceStats.getCounters(); // potentially avoid two-call

    stats.tuplesRead = getCounterValue(counters, SliceCounters.Tuples_Read);
    stats.tuplesWritten = getCounterValue(counters, SliceCounters.Tuples_Written);
    // Trapped tuples are left null per slice; the step-level makeDiagnosticStats sets them from
    // the step's own counters.
    stats.tuplesTrapped = null;
    stats.tuplesSpilled = getCounterValue(counters, HadoopCoGroupClosure.Spill.Num_Tuples_Spilled);

    int sliceFailures = 0;
    // Every attempt whose status is FAILED counts once, so two failed attempts and one successful
    // attempt give a taskRetryCount of 2.
    for (HadoopSliceStats.HadoopAttempt attempt : sliceStats.getAttempts().values()) {
      if (attempt.getStatusFor() == CascadingStats.Status.FAILED) {
        sliceFailures++;
      }
    }

    stats.taskRetryCount = (long) sliceFailures;

    long totalBytesRead = 0;
    long totalBytesWritten = 0;

    // The older group name is tried first and the newer one only when the older is absent. All
    // keys ending in BYTES_READ or BYTES_WRITTEN are summed, so FILE_BYTES_READ 10 plus
    // HDFS_BYTES_READ 30 gives bytesRead 40.
    Map<String, Long> fileSystemCounters = counters.get("FileSystemCounters");
    if (fileSystemCounters == null) {
      fileSystemCounters = counters.get("org.apache.hadoop.mapreduce.FileSystemCounter");
    }
    if (fileSystemCounters != null) {
      for (Map.Entry<String, Long> entry : fileSystemCounters.entrySet()) {
        if (entry.getKey().endsWith("BYTES_READ")) {
          totalBytesRead += entry.getValue();
        } else if (entry.getKey().endsWith("BYTES_WRITTEN")) {
          totalBytesWritten += entry.getValue();
        }
      }
    }

    stats.bytesRead = totalBytesRead;
    stats.bytesWritten = totalBytesWritten;

    stats.maxMemoryUsage = getCounterValue(counters, "org.apache.hadoop.mapred.Task$Counter", "COMMITTED_HEAP_BYTES");
    // An unfinished slice (finish time 0) is measured up to now, so start 1000 with a current time
    // of 5000 gives 4000 ms.
    stats.totalSliceRunTime = ((sliceStats.getFinishTime() > 0) ? sliceStats.getFinishTime() : System.currentTimeMillis()) - sliceStats.getStartTime();

    stats.putCounters(counters);

    return stats;
  }

  public void serialize(HadoopSliceStats sliceStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
      throws IOException, JsonProcessingException {

    jsonGenerator.writeStartObject();

    addStatsHeader(jsonGenerator);

    jsonGenerator.writeStringField(CascadingFields.TYPE, ProcessType.slice.toString());
    jsonGenerator.writeStringField(CascadingFields.ID, sliceStats.getID());
    jsonGenerator.writeStringField(CascadingFields.NAME, sliceStats.getTaskID());

    jsonGenerator.writeStringField(CascadingFields.SLICE_KIND, sliceStats.getKind().toString());

    jsonGenerator.writeStringField(StatsFields.TASK_ID, sliceStats.getTaskID());
    jsonGenerator.writeStringField(StatsFields.JOB_ID, sliceStats.getJobID().toString());
    jsonGenerator.writeNumberField(StatsFields.PROGRESS, sliceStats.getProgress());
    jsonGenerator.writeStringField(StatsFields.STATE, sliceStats.getState());
    jsonGenerator.writeBooleanField(StatsFields.FINISHED, sliceStats.getFinishTime() != 0);

    // Slices have no separate pending, submit or run times. The start time fills the first four
    // places and the finish time the last, in the same order the step serializer uses.
    Long[] times = {sliceStats.getStartTime(), sliceStats.getStartTime(), sliceStats.getStartTime(), sliceStats.getStartTime(), sliceStats.getFinishTime()};

    writeDurations(jsonGenerator, times);

    jsonGenerator.writeArrayFieldStart(StatsFields.ATTEMPTS);
    for (HadoopSliceStats.HadoopAttempt attempt : sliceStats.getAttempts().values()) {
      CascadingStats.Status statusFor = attempt.getStatusFor();

      jsonGenerator.writeStartObject();
      jsonGenerator.writeNumberField(StatsFields.ATTEMPT_ID, attempt.getEventId());
      jsonGenerator.writeNumberField(StatsFields.DURATION, attempt.getTaskRunTime());
      jsonGenerator.writeStringField(StatsFields.STATUS, statusFor.toString());
      jsonGenerator.writeStringField(StatsFields.TASK_STATUS, attempt.getTaskStatus());

      String trackerURL = URLUtil.fixMissingHttpProtocol(attempt.getTaskTrackerHttp());
      jsonGenerator.writeStringField(StatsFields.TRACKER_URL, trackerURL);
      String hostname = URLUtil.parseHostname(trackerURL);
      if (!StringUtil.isEmpty(hostname)) {
        jsonGenerator.writeStringField(StatsFields.PROCESS_HOSTNAME, hostname);
      }

      jsonGenerator.writeEndObject();
    }
    jsonGenerator.writeEndArray();

    jsonGenerator.writeStringField(StatsFields.STATUS, sliceStats.getStatus().toString());

    // Counters are read once here and shared by the diagnostic stats and the raw counters section
    // below.
    Map<String, Map<String, Long>> counters = sliceStats.getCounters();

    makeDiagnosticStats(getProtocolConfig(), sliceStats, counters).finalizeAndWriteToJson(jsonGenerator, false);
    
    writeCounters(counters, jsonGenerator);

    jsonGenerator.writeArrayFieldStart(StatsFields.TRACE);
    String[] diagnostics = sliceStats.getDiagnostics();
    if (diagnostics != null) {
      for (String element : diagnostics) {
        jsonGenerator.writeString(element);
      }
    }
    jsonGenerator.writeEndArray();

    // Only the last diagnostic is parsed. The first four parts of the parsed result are written as
    // branch name, pipe location, cause and method location.
    if (diagnostics != null && diagnostics.length != 0) {
      String trace = diagnostics[diagnostics.length -1];
      String[] parsed = ExceptionTraceUtil.parse(trace);

      jsonGenerator.writeStringField(StatsFields.FAILED_BRANCH_NAME, parsed[0]);
      jsonGenerator.writeStringField(StatsFields.FAILED_PIPE_LOCATION, parsed[1]);
      jsonGenerator.writeStringField(StatsFields.FAILED_CAUSE, parsed[2]);
      jsonGenerator.writeStringField(StatsFields.FAILED_METHOD_LOCATION, parsed[3]);
    }

    jsonGenerator.writeEndObject();
  }

  private void writeCounters(Map<String, Map<String, Long>> counters, JsonGenerator jsonGenerator) throws IOException {
    jsonGenerator.writeObjectFieldStart(StatsFields.COUNTERS);
    for (String group : counters.keySet()) {
      // dots in counter group names are written as colons
      jsonGenerator.writeObjectField(group.replace('.', ':'), counters.get(group));
    }
    jsonGenerator.writeEndObject();
  }
}
