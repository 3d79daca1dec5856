/*
 * Serializes a Cascading3FlowInfo into one JSON object. Planner info comes first, then the fields
 * the inherited writeBody emits, then an array of step-graph edges when the flow has a step graph.
 * Each edge goes through writeObject, so the generator's codec decides how a ProcessEdge is
 * written.
 */
package driven.management.cascading3.json.info;

import cascading.flow.planner.process.FlowStepGraph;
import cascading.flow.planner.process.ProcessEdge;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.info.FlowInfoSerializer;
import driven.management.cascading3.info.Cascading3FlowInfo;
import driven.management.meta.InfoFields;

import java.io.IOException;
import java.util.Set;

public class Cascading3FlowInfoSerializer extends FlowInfoSerializer<Cascading3FlowInfo>
{

  @Override
  public Class<Cascading3FlowInfo> handledType()
  {
    return Cascading3FlowInfo.class;
  }

  @Override
  public void serialize( Cascading3FlowInfo flowInfo, JsonGenerator jsonGenerator,
                         SerializerProvider serializerProvider )
    throws IOException
  {
    jsonGenerator.writeStartObject();
    // Planner info is written before the inherited body, so it is always the object's first field.
    jsonGenerator.writeObjectField( InfoFields.PLANNER_INFO, flowInfo.getPlannerInfo() );
    writeBody( flowInfo, jsonGenerator, serializerProvider );
    FlowStepGraph flowStepGraph = flowInfo.getStepGraph();
    // Without a step graph the "flowStepGraph" field is left out entirely, rather than written as
    // null or empty.
    if ( flowStepGraph != null ) {
      writeFlowStepGraph( jsonGenerator, flowStepGraph );
    }
    jsonGenerator.writeEndObject();
  }

  /**
   * Writes the edges of the flowStepGraph as an array.
   *
   * @param jsonGenerator writes out to this
   * @throws IOException
   */
  private void writeFlowStepGraph( JsonGenerator jsonGenerator, FlowStepGraph flowStepGraph )
    throws IOException
  {
    // Edges are written in the set's iteration order; an empty edge set yields an empty
    // "flowStepGraph" array.
    Set<ProcessEdge> edges = flowStepGraph.edgeSet();
    jsonGenerator.writeArrayFieldStart( "flowStepGraph" );
    for ( ProcessEdge edge : edges ) {
      jsonGenerator.writeObject( edge );
    }
    jsonGenerator.writeEndArray();
  }

}
