/*
 * Writes a flow step's stats as one JSON object: the header, the step's type, ID, name and all its
 * counters, then the common status and timing fields. The class is generic so that subclasses for
 * specific step kinds can reuse serialize and addStepStats while each reports its own handled
 * type.
 */
package driven.management.cascading.json.stats;

import cascading.stats.FlowStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;

import java.io.IOException;

public class FlowStepStatsSerializer<T extends FlowStepStats> extends StatsSerializer<T> {
    @Override
    public Class<T> handledType() {
        // This is an unchecked cast, because the class literal cannot carry T; a subclass
        // overrides this method to name its own stats type.
        return (Class<T>) FlowStepStats.class;
    }

    @Override
    public void serialize(
            T stepStats,
            JsonGenerator jsonGenerator,
            SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();

        addStatsHeader(jsonGenerator);

        addStepStats(stepStats, jsonGenerator);
        addCascadingStats(stepStats, jsonGenerator);

        jsonGenerator.writeEndObject();
    }

    protected void addStepStats(FlowStepStats flowStepStats, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStringField(CascadingFields.TYPE, ProcessType.step.toString());
        jsonGenerator.writeStringField(CascadingFields.ID, flowStepStats.getID());
        jsonGenerator.writeStringField(CascadingFields.NAME, flowStepStats.getName());
        writeCounters(flowStepStats, jsonGenerator);
    }
}
