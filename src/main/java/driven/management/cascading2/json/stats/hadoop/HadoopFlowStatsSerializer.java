/*
 * Serializes a flow's stats as JSON whose platform section is the sum of DiagnosticStats over the
 * flow's Hadoop steps. serialize writes the header, the flow stats and the cascading stats.
 * addPlatformStats then builds the summary through makeDiagnosticStats, writes it, and stores it
 * in activeFlowStatsCache keyed by the flow stats.
 */
package driven.management.cascading2.json.stats.hadoop;

import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;
import cascading.stats.hadoop.HadoopStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading2.json.stats.Cascading2FlowStatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.protocol.ProtocolConfig;

import java.io.IOException;

public class HadoopFlowStatsSerializer
    extends Cascading2FlowStatsSerializer {

  public HadoopFlowStatsSerializer() {
    super();
  }

  /**
   * Matches by class name against the step's class and each of its superclasses, so subclasses of
   * HadoopStepStats also count.
   */
  boolean isHadoopStepStats(FlowStepStats stepStats) {
    for (Class c = stepStats.getClass(); c != null; c = c.getSuperclass()) {
      if (c.getName().equals("cascading.stats.hadoop.HadoopStepStats")) {
        return true;
      }
    }

    return false;
  }

  public DiagnosticStats makeDiagnosticStats(ProtocolConfig protocolConfig, FlowStats flowStats) {
    DiagnosticStats finalStats = new DiagnosticStats();
    finalStats.setCollectiveDuration(flowStats.getCurrentDuration());

    // Steps that are not Hadoop steps are skipped. Each Hadoop step is summed with a null queue
    // analyzer, so no queue figures are gathered at flow level.
    for (FlowStepStats rawStepStats : flowStats.getFlowStepStats()) {
      if (isHadoopStepStats(rawStepStats)) {
        HadoopStepStats stepStats = (HadoopStepStats) rawStepStats;

        DiagnosticStats stats = HadoopStepStatsSerializer.makeDiagnosticStats(protocolConfig, stepStats, null);
        finalStats.addInto(stats);
      }
    }

    return finalStats;
  }

  @Override
  public void serialize(FlowStats flowStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
      throws IOException, JsonProcessingException {
    jsonGenerator.writeStartObject();

    addStatsHeader(jsonGenerator);

    addFlowStats(flowStats, jsonGenerator);
    addCascadingStats(flowStats, jsonGenerator);
    addPlatformStats(flowStats, jsonGenerator);

    jsonGenerator.writeEndObject();
  }

  void addPlatformStats(FlowStats flowStats, JsonGenerator jsonGenerator)
      throws IOException {

    DiagnosticStats stats = makeDiagnosticStats(getProtocolConfig(), flowStats);
    stats.finalizeAndWriteToJson(jsonGenerator, true);

    // The object cached here is the same one just written, after finalizeAndWriteToJson has run on
    // it.
    activeFlowStatsCache.put(flowStats, stats);
  }
}
