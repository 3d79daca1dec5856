/*
 * Writes a flow's stats as one JSON object: the header, the flow's type, ID and name, and the
 * common status and timing fields. It then adds a diagnostics trace that is fetched by reflection.
 * Unlike the cascade and step writers, it always adds a trace array, which is empty when no trace
 * is available.
 */
package driven.management.cascading.json.stats;

import cascading.stats.FlowStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;

import java.io.IOException;

public class FlowStatsSerializer extends StatsSerializer<FlowStats> {
    @Override
    public Class<FlowStats> handledType() {
        return FlowStats.class;
    }

    @Override
    public void serialize(
            FlowStats flowStats,
            JsonGenerator jsonGenerator,
            SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();

        addStatsHeader(jsonGenerator);

        addFlowStats(flowStats, jsonGenerator);
        addCascadingStats(flowStats, jsonGenerator);

        // getThrowableTrace is looked up by name through reflection rather than called directly,
        // and writeDiagnostics turns a null result into an empty trace array.
        String[] diagnostics = ReflectUtil.invokeInstanceMethodIfExists(flowStats, "getThrowableTrace");
        writeDiagnostics(diagnostics, jsonGenerator);

        jsonGenerator.writeEndObject();
    }

    protected void addFlowStats(FlowStats flowStats, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStringField(CascadingFields.TYPE, ProcessType.flow.toString());
        jsonGenerator.writeStringField(CascadingFields.ID, flowStats.getID());
        jsonGenerator.writeStringField(CascadingFields.NAME, flowStats.getName());
    }
}
