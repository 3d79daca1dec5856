/*
 * Writes FlowSliceStats as one JSON object for a single slice. It covers header and identity,
 * progress and state, durations, one entry per attempt with its host, an aggregate status,
 * counters when the slice provides them, and diagnostics. The process step ID is written as the
 * job ID.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.ProvidesCounters;
import cascading.util.Util;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.management.util.StringUtil;
import driven.management.util.URLUtil;

import java.io.IOException;
import java.util.Map;

public class Cascading3SliceStatsSerializer extends StatsSerializer<FlowSliceStats>
{

  @Override
  public Class<FlowSliceStats> handledType()
  {
    return FlowSliceStats.class;
  }

  @Override
  public void serialize( FlowSliceStats sliceStats, JsonGenerator jsonGenerator,
                         SerializerProvider serializerProvider )
    throws IOException, JsonProcessingException
  {
    jsonGenerator.writeStartObject();
    addStatsHeader( jsonGenerator );
    jsonGenerator.writeStringField( CascadingFields.TYPE, ProcessType.slice.toString() );
    jsonGenerator.writeStringField( CascadingFields.ID, sliceStats.getID() );
    // The slice ID serves as both the name here and the task ID two lines below.
    jsonGenerator.writeStringField( CascadingFields.NAME, sliceStats.getProcessSliceID() );
    jsonGenerator.writeStringField( CascadingFields.SLICE_KIND, sliceStats.getKind().toString() );
    jsonGenerator.writeStringField( StatsFields.TASK_ID, sliceStats.getProcessSliceID() );
    jsonGenerator.writeStringField( StatsFields.JOB_ID, sliceStats.getProcessStepID() );
    jsonGenerator.writeNumberField( StatsFields.PROGRESS, sliceStats.getProcessProgress() );
    jsonGenerator.writeStringField( StatsFields.STATE, sliceStats.getProcessStatus() );
    // A finish time of zero is read as not finished, so finished is true for any nonzero finish
    // time.
    jsonGenerator.writeBooleanField( StatsFields.FINISHED,
                                     sliceStats.getProcessFinishTime() != 0 );

    // writeDurations gets five timestamps: the first four all use the start time and the last uses
    // the finish time. For example, a slice started at 1000 and finished at 4000 passes {1000,
    // 1000, 1000, 1000, 4000}.
    Long[] times = new Long[5];
    times[0] = sliceStats.getProcessStartTime();
    times[1] = sliceStats.getProcessStartTime();
    times[2] = sliceStats.getProcessStartTime();
    times[3] = sliceStats.getProcessStartTime();
    times[4] = sliceStats.getProcessFinishTime();
    writeDurations( jsonGenerator, times );

    jsonGenerator.writeArrayFieldStart( StatsFields.ATTEMPTS );
    Map<Integer, FlowSliceStats.FlowSliceAttempt> attempts = sliceStats.getAttempts();
    // Attempts are written in the map's value order; an empty map yields an empty attempts array.
    for ( FlowSliceStats.FlowSliceAttempt attempt : attempts.values() ) {
      CascadingStats.Status attemptStatus = attempt.getStatus();
      jsonGenerator.writeStartObject();
      jsonGenerator.writeNumberField( StatsFields.ATTEMPT_ID, attempt.getEventId() );
      jsonGenerator.writeNumberField( StatsFields.DURATION, attempt.getProcessDuration() );
      jsonGenerator.writeStringField( StatsFields.STATUS, attemptStatus.toString() );
      jsonGenerator.writeStringField( StatsFields.TASK_STATUS, attempt.getProcessStatus() );
      // The status URL is normalized before it is written, and the same normalized URL feeds the
      // hostname fallback below.
      String statusURL = URLUtil.fixMissingHttpProtocol( attempt.getStatusURL() );
      jsonGenerator.writeStringField( StatsFields.TRACKER_URL, statusURL );
      // getProcessHostname is invoked by name through reflection, so attempt types without that
      // method still serialize; the result is cast to String.
      String hostname = (String) Util.invokeInstanceMethodSafe( attempt, "getProcessHostname",
                                                                null, null );
      // fall back to the host of the status URL
      if ( StringUtil.isEmpty( hostname ) ) {
        hostname = URLUtil.parseHostname( statusURL );
      }

      // The hostname field is omitted when neither the attempt nor its status URL yields a
      // non-empty host.
      if ( !StringUtil.isEmpty( hostname ) ) {
        jsonGenerator.writeStringField( StatsFields.PROCESS_HOSTNAME, hostname );
      }
      jsonGenerator.writeEndObject();
    }
    jsonGenerator.writeEndArray();

    //Aggregate Stat
    CascadingStats.Status status = sliceStats.getStatus() != null ? sliceStats.getStatus() :
                                   CascadingStats.Status.PENDING;
    // A null slice status is reported as PENDING, so the aggregate status field is always written.
    jsonGenerator.writeStringField( StatsFields.STATUS, status.name() );

    // Only slices that implement ProvidesCounters get metrics; for the rest the metric fields are
    // skipped entirely.
    if ( sliceStats instanceof ProvidesCounters ) {
      writeCounters( sliceStats, jsonGenerator );
    }

    // Diagnostics come straight from getDiagnostics, not through reflection as in the other stats
    // serializers.
    writeDiagnostics( sliceStats.getDiagnostics(), jsonGenerator );
    jsonGenerator.writeEndObject();
  }

  /**
   * Overloads rather than overrides the inherited writeCounters, because it takes FlowSliceStats;
   * serialize's static type selects it. Unlike the other stats serializers, it writes raw counters
   * before aliased metrics and no derived metrics.
   */
  protected void writeCounters( FlowSliceStats sliceStats, JsonGenerator jsonGenerator )
    throws IOException
  {
    AggregateMetrics aggregateMetrics = new AggregateMetrics( sliceStats );
    aggregateMetrics.writeCounters( jsonGenerator );
    aggregateMetrics.writeAliasedMetrics( jsonGenerator );
  }


}
