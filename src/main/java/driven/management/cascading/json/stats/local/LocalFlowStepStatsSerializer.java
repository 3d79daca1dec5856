/*
 * Writes local-mode step stats with the same field sequence as the generic step writer: the
 * header, step type, ID, name and counters, then the status and timing fields. It differs only in
 * reporting LocalStepStats as its handled type instead of the general step stats class.
 */
package driven.management.cascading.json.stats.local;

import cascading.stats.local.LocalStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.FlowStepStatsSerializer;

import java.io.IOException;

public class LocalFlowStepStatsSerializer extends FlowStepStatsSerializer<LocalStepStats> {
    @Override
    public Class<LocalStepStats> handledType() {
        return LocalStepStats.class;
    }

    @Override
    public void serialize(
            LocalStepStats stepStats,
            JsonGenerator jsonGenerator,
            SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();

        addStatsHeader(jsonGenerator);

        addStepStats(stepStats, jsonGenerator);
        addCascadingStats(stepStats, jsonGenerator);

        jsonGenerator.writeEndObject();
    }
}
