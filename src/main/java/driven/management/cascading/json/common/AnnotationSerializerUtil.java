/*
 * Static helpers that turn the @Property-annotated values of an object into a JSON "properties"
 * array on a Jackson generator. Extraction runs through PropertyAnnotationProcessor, either
 * straight to a list of instances or to a PropertyCollection that callers may edit before its
 * properties are listed and written. Extraction failures are logged and replaced with an empty
 * list or PropertyCollection.NULL, so serialization of the enclosing document carries on.
 */
package driven.management.cascading.json.common;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.info.annotation.PropertyAnnotationProcessor;
import driven.management.cascading.info.annotation.PropertyCollection;
import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.util.ThrowableUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationSerializerUtil {
    private static final Logger LOG = LoggerFactory.getLogger(AnnotationSerializerUtil.class);

    public static final String PROPS = "properties";

    /**
     * Always writes the array, even an empty one, because extraction gives an empty list for a
     * null object or a failure.
     */
    public static void serializeAnnotationsFromObject(JsonGenerator jsonGenerator, Object object) throws IOException {
        List<PropertyInstance> propertyInstances = extractPropertyInstances(object);
        serializePropertyInstances(jsonGenerator, propertyInstances);
    }

    /**
     * Unlike the list overload, writes nothing at all when the collection is null, NULL or has no
     * properties, so the "properties" field is then absent.
     */
    public static void serializePropertyInstances(JsonGenerator jsonGenerator, Object object, PropertyCollection propertyCollection) throws IOException {
        if (propertyCollection == null) {
            return;
        }

        List<PropertyInstance> propertyInstances = getPropertyInstances(object, propertyCollection);

        if (propertyInstances != null && !propertyInstances.isEmpty()) {
            serializePropertyInstances(jsonGenerator, propertyInstances);
        }
    }

    /**
     * Writes a named field, so the generator must be inside an open object; each instance goes
     * through writeObject, leaving its form to the generator's codec.
     */
    public static void serializePropertyInstances(JsonGenerator jsonGenerator, List<PropertyInstance> propertyInstances) throws IOException {
        jsonGenerator.writeArrayFieldStart(PROPS);

        for (PropertyInstance info : propertyInstances) {
            jsonGenerator.writeObject(info);
        }

        jsonGenerator.writeEndArray();
    }

    /**
     * A new processor is built per call; the object is needed again only to name its class in the
     * error log.
     */
    public static List<PropertyInstance> extractPropertyInstances(Object object) {
        if (object == null) {
            return Collections.emptyList();
        }

        PropertyAnnotationProcessor processor = new PropertyAnnotationProcessor();

        try {
            return processor.process(object);
        }
        catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);

            LOG.error("problem processing @Property annotations for {}", object.getClass().getName(), throwable);

            return Collections.emptyList();
        }
    }

    /**
     * Returns the shared NULL marker rather than null, so callers can call its methods without a
     * null check.
     */
    public static PropertyCollection getPropertyCollection(Object object) {
        if (object == null) {
            return PropertyCollection.NULL;
        }

        PropertyAnnotationProcessor processor = new PropertyAnnotationProcessor();

        try {
            return processor.getPropertyCollection(object);
        }
        catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);

            LOG.error("problem processing @Property annotations for {}", object.getClass().getName(), throwable);

            return PropertyCollection.NULL;
        }
    }

    public static List<PropertyInstance> getPropertyInstances(Object object, PropertyCollection propertyCollection) {
        // NULL is compared by identity, matching the marker returned by getPropertyCollection on
        // failure.
        if (propertyCollection == null || propertyCollection == PropertyCollection.NULL) {
            return Collections.emptyList();
        }

        try {
            return propertyCollection.getProperties();
        }
        catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);

            // The object serves only to name the class in the log.
            LOG.error("problem processing @Property annotations for {}", object.getClass().getName(), throwable);

            return Collections.emptyList();
        }
    }
}
