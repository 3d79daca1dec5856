/*
 * Writes a Cascading Scheme as a JSON object with its class name, its source and sink Fields and
 * its @Property values as a properties array. The Fields are handed to the generator, so the
 * Fields serializer formats them.
 */
package driven.management.cascading.json.common;

import cascading.scheme.Scheme;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.meta.CascadingFields;

import java.io.IOException;

/**
 * JacksonJSON serializer for Cascading Schemes.
 */
public class SchemeSerializer extends CascadingSerializer<Scheme> {
    @Override
    public Class<Scheme> handledType() {
        return Scheme.class;
    }

    @Override
    public void serialize(Scheme scheme, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField(CascadingFields.TYPE, scheme.getClass().getName());

        jsonGenerator.writeObjectField("sourceFields", scheme.getSourceFields());
        jsonGenerator.writeObjectField("sinkFields", scheme.getSinkFields());

        // Here the properties array is always written, empty when the scheme has no readable
        // properties or extraction fails.
        AnnotationSerializerUtil.serializeAnnotationsFromObject(jsonGenerator, scheme);

        jsonGenerator.writeEndObject();
    }
}
