/*
 * Serializes a Hadoop step's stats as JSON and builds its DiagnosticStats from its slices.
 * serialize writes the header and the common step stats. addHadoopStepStats then derives a run
 * time and status from the slices' start times and writes the timings, the throwable and the
 * diagnostic summary. Last, it writes the memory and task-count figures that makeDiagnosticStats
 * gathered into a QueueStatsAnalyzer while walking the slices. The flow serializer also calls the
 * static makeDiagnosticStats, passing no analyzer.
 */
package driven.management.cascading2.json.stats.hadoop;

import cascading.flow.StepCounters;
import cascading.stats.CascadingStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.FlowStepStatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.json.stats.QueueStatsAnalyzer;
import driven.management.meta.StatsFields;
import driven.management.protocol.ProtocolConfig;
import driven.management.util.ReflectUtil;

import java.io.IOException;

import org.apache.hadoop.mapred.Counters;

public class HadoopStepStatsSerializer
    extends FlowStepStatsSerializer<HadoopStepStats> {

  public HadoopStepStatsSerializer() {
    super();
  }

  public Class<HadoopStepStats> handledType() {
    return HadoopStepStats.class;
  }

  public void serialize(HadoopStepStats stepStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
      throws IOException, JsonProcessingException {
    jsonGenerator.writeStartObject();

    addStatsHeader(jsonGenerator);

    addStepStats(stepStats, jsonGenerator);
    addHadoopStepStats(stepStats, jsonGenerator);

    jsonGenerator.writeEndObject();
  }

  public static DiagnosticStats makeDiagnosticStats(ProtocolConfig protocolConfig, HadoopStepStats stepStats, QueueStatsAnalyzer queueStats) {
    DiagnosticStats finalStats = new DiagnosticStats();
    finalStats.setCollectiveDuration(stepStats.getCurrentDuration());

    // Each slice's stats are built with null counters, so each slice fetches its own counters.
    // Only slices that have started feed the queue analyzer, which receives their start time,
    // finish time and committed heap value.
    for (HadoopSliceStats sliceStats : stepStats.getTaskStats().values()) {
      DiagnosticStats stats = HadoopFlowSliceStatsSerializer.makeDiagnosticStats(protocolConfig, sliceStats, null);
      finalStats.addInto(stats);

      if (queueStats != null && sliceStats.getStartTime() != 0) {
        // add to queueStats
        queueStats.addTaskStats(sliceStats.getStartTime(), sliceStats.getFinishTime(), stats.maxMemoryUsage);
      }
    }

    // the step's cached counters are read through reflection
    Counters counters = (Counters) ReflectUtil.returnInstanceFieldIfExists(stepStats, "cachedCounters");
    // When the field is missing or holds null, tuplesTrapped is not set here.
    if (counters != null) {
      finalStats.tuplesTrapped = counters.getCounter(StepCounters.Tuples_Trapped);
    }

    return finalStats;
  }

  private void addHadoopStepStats(HadoopStepStats stepStats, JsonGenerator jsonGenerator)
      throws IOException {
    // create fake run time if tasks are running before the running time is set in the parent

    long calcRunTime = stepStats.getRunTime();
    CascadingStats.Status calcStatus = stepStats.getStatus();

    // Example with no run time recorded and a submit time of 100: slices starting at 150 and then
    // 120 make calcRunTime 150 and then 120, and a slice starting at 90 would give 100. Any such
    // move turns PENDING into RUNNING.
    for (HadoopSliceStats sliceStats : stepStats.getTaskStats().values()) {
      // If a slice started before the recorded run time, or while none is recorded, the run time is
      // moved to that start, but never earlier than the submit time. Unstarted slices are skipped.
      if (sliceStats.getStartTime() != 0 && (calcRunTime == 0 || sliceStats.getStartTime() < calcRunTime)) {
        calcRunTime = Math.max(sliceStats.getStartTime(), stepStats.getSubmitTime());
        if (calcStatus == CascadingStats.Status.PENDING) {
          calcStatus = CascadingStats.Status.RUNNING;
        }
      }
    }

    jsonGenerator.writeBooleanField(StatsFields.FINISHED, stepStats.isFinished());
    // change pending to running if tasks are running
    jsonGenerator.writeStringField(StatsFields.STATUS, calcStatus.toString());

    // The array order of pending, start, submit, run and finished matches the slice serializer's,
    // with the derived run time in place of the recorded one.
    Long[] timingsArray = {stepStats.getPendingTime(), stepStats.getStartTime(), stepStats.getSubmitTime(), calcRunTime, stepStats.getFinishedTime()};
    writeDurations(jsonGenerator, timingsArray);

    writeThrowable(jsonGenerator, StatsFields.THROWABLE, stepStats.getThrowable(), true);

    QueueStatsAnalyzer queueStats = new QueueStatsAnalyzer();

    // makeDiagnosticStats must run before the queue figures below are read, because it is what
    // fills queueStats.
    DiagnosticStats stepDiagnosticStats = makeDiagnosticStats(getProtocolConfig(), stepStats, queueStats);
    stepDiagnosticStats.finalizeAndWriteToJson(jsonGenerator, false);

    jsonGenerator.writeNumberField(StatsFields.MAP_PROGRESS, stepStats.getMapProgress());
    jsonGenerator.writeNumberField(StatsFields.REDUCE_PROGRESS, stepStats.getReduceProgress());

    jsonGenerator.writeNumberField(StatsFields.MAX_MEMORY_USAGE, queueStats.getMaxMemoryUsage());
    jsonGenerator.writeNumberField(StatsFields.MAX_EXEC_TASK_COUNT, queueStats.getMaxExecTaskCount());
    jsonGenerator.writeNumberField(StatsFields.EXEC_TASK_COUNT_AVERAGE, queueStats.getAvgTaskQueueCount());

    // These tuple totals come from the step's own counters rather than from the sums over slices.
    jsonGenerator.writeNumberField(StatsFields.STEP_TUPLES_READ, stepStats.getCounterValue(StepCounters.Tuples_Read));
    jsonGenerator.writeNumberField(StatsFields.STEP_TUPLES_WRITTEN, stepStats.getCounterValue(StepCounters.Tuples_Written));
  }
}
