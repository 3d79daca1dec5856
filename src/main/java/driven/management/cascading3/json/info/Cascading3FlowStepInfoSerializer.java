/*
 * Serializes a Cascading3FlowStepInfo into one JSON object. It writes the inherited body fields,
 * then the edges of the step's flow node graph when there is one, then the process annotations.
 * The node graph is read from the FlowStep held by the info, not from the info itself.
 */
package driven.management.cascading3.json.info;

import cascading.flow.FlowStep;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.flow.planner.process.ProcessEdge;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.info.FlowStepInfoSerializer;
import driven.management.cascading3.info.Cascading3FlowStepInfo;

import java.io.IOException;
import java.util.Set;

public class Cascading3FlowStepInfoSerializer extends FlowStepInfoSerializer<Cascading3FlowStepInfo>
{

  @Override
  public Class<Cascading3FlowStepInfo> handledType()
  {
    return Cascading3FlowStepInfo.class;
  }

  @Override
  public void serialize( Cascading3FlowStepInfo flowStepInfo, JsonGenerator jsonGenerator,
                         SerializerProvider serializerProvider )
    throws IOException
  {
    jsonGenerator.writeStartObject();
    writeBody( flowStepInfo, jsonGenerator, serializerProvider );

    FlowStep flowStep = flowStepInfo.getFlowStep();
    FlowNodeGraph flowNodeGraph = flowStep.getFlowNodeGraph();
    // A step with no node graph omits the "flowNodeGraph" field, while processAnnotations is
    // written either way.
    if ( flowNodeGraph != null ) {
      writeFlowNodeGraph( jsonGenerator, flowNodeGraph );
    }
    jsonGenerator.writeObjectField( "processAnnotations", flowStepInfo.getProcessAnnotations() );
    jsonGenerator.writeEndObject();
  }

  /**
   * Writes the edges of the flowNodeGraph as an array.
   *
   * @param jsonGenerator writes out to this
   * @throws IOException
   */
  private void writeFlowNodeGraph( JsonGenerator jsonGenerator, FlowNodeGraph flowNodeGraph )
    throws IOException
  {
    // Each edge is handed to writeObject, so the serializer registered for ProcessEdge decides its
    // shape. An empty edge set gives an empty array.
    Set<ProcessEdge> edges = flowNodeGraph.edgeSet();
    jsonGenerator.writeArrayFieldStart( "flowNodeGraph" );
    for ( ProcessEdge edge : edges ) {
      jsonGenerator.writeObject( edge );
    }
    jsonGenerator.writeEndArray();
  }
}
