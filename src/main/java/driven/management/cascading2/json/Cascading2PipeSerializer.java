/*
 * Writes a pipe as JSON fields, handling the planner's ElementGraph.Extent markers specially and
 * leaving every other pipe to the shared PipeSerializer.
 */
package driven.management.cascading2.json;

import cascading.flow.planner.ElementGraph;
import cascading.pipe.Pipe;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.common.PipeSerializer;
import driven.management.meta.CascadingFields;
import driven.management.util.CascadingUtil;

import java.io.IOException;

public class Cascading2PipeSerializer extends PipeSerializer {
  @Override
  public void serialize(Pipe pipe, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException,
      JsonProcessingException {
    // ElementGraph.Extent is written only as its id and name
    if (pipe instanceof ElementGraph.Extent) {
      jsonGenerator.writeStringField(CascadingFields.ID, CascadingUtil.getIDFor(pipe));
      // The extent's name is written as its type field, and no further pipe fields follow for
      // extents.
      jsonGenerator.writeStringField(CascadingFields.TYPE, pipe.getName());
    } else {
      super.serialize(pipe, jsonGenerator, serializerProvider);
    }
  }
}
