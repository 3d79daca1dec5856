/*
 * Writes a cascade's stats as one JSON object. The shared stats header comes first, then the
 * cascade's type, ID, name and flow count, then the status, timing and failure fields from the
 * StatsSerializer base class. The order of calls inside serialize sets the order of fields in the
 * output object.
 */
package driven.management.cascading.json.stats;

import cascading.stats.CascadeStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;

import java.io.IOException;

public class CascadeStatsSerializer extends StatsSerializer<CascadeStats> {
    @Override
    public Class<CascadeStats> handledType() {
        return CascadeStats.class;
    }

    @Override
    public void serialize(
            CascadeStats cascadeStats,
            JsonGenerator jsonGenerator,
            SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();

        // Header fields are written first, inside the object just opened.
        addStatsHeader(jsonGenerator);

        addCascadeStats(cascadeStats, jsonGenerator);
        addCascadingStats(cascadeStats, jsonGenerator);

        jsonGenerator.writeEndObject();
    }

    void addCascadeStats(CascadeStats cascadeStats, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStringField(CascadingFields.TYPE, ProcessType.cascade.toString());
        jsonGenerator.writeStringField(CascadingFields.ID, cascadeStats.getID());
        jsonGenerator.writeStringField(CascadingFields.NAME, cascadeStats.getName());
        // The cascade's flow count is reported under the generic child-count field.
        jsonGenerator.writeNumberField(StatsFields.CHILD_COUNT, cascadeStats.getFlowCount());
    }
}
