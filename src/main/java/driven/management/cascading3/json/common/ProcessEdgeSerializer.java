/*
 * Writes a Cascading planner ProcessEdge as a single JSON object containing its ID, a graph type,
 * the source and sink process IDs, and its edge annotations.
 */
package driven.management.cascading3.json.common;

import cascading.flow.planner.process.ProcessEdge;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.meta.GraphType;
import driven.management.meta.InfoFields;

import java.io.IOException;

public class ProcessEdgeSerializer extends CascadingSerializer<ProcessEdge> {

  @Override
  public Class<ProcessEdge> handledType() {
    return ProcessEdge.class;
  }

  @Override
  public void serialize(ProcessEdge edge, JsonGenerator jsonGenerator,
                        SerializerProvider provider) throws IOException {
    jsonGenerator.writeStartObject();

    jsonGenerator.writeStringField(InfoFields.ID, edge.getID());
    // Every edge is tagged with the node graph type, whatever its endpoints are.
    jsonGenerator.writeStringField("graphType", GraphType.node.toString());
    jsonGenerator.writeStringField("sourceID", edge.getSourceProcessID());
    jsonGenerator.writeStringField("targetID", edge.getSinkProcessID());
    // The annotations are written through the provider's registered serializers and appear under
    // the properties key.
    jsonGenerator.writeObjectField("properties", edge.getEdgeAnnotations());

    jsonGenerator.writeEndObject();
  }
}
