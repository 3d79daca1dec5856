/*
 * Abstract base for flow node serializers: serialize wraps writeBody in one JSON object. A
 * subclass adds its node fields by overriding writeBody, and calling super keeps the shared
 * InfoSerializer fields.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowNodeInfo;

import java.io.IOException;

public abstract class FlowNodeInfoSerializer<N extends FlowNodeInfo> extends InfoSerializer<N>
  {
  @Override
  public Class<N> handledType()
    {
    return (Class<N>) FlowNodeInfo.class;
    }

  @Override
  public void serialize( N value, JsonGenerator jsonGenerator, SerializerProvider provider ) throws IOException
    {
    jsonGenerator.writeStartObject();
    writeBody( value, jsonGenerator, provider );
    jsonGenerator.writeEndObject();
    }
  }
