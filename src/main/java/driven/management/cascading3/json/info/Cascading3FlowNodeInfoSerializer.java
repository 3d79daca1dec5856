/*
 * Turns a Cascading3FlowNodeInfo into a JSON object describing one flow node. The object holds
 * identity fields, an owner, and a parents list linking the node to its app, flow, step and
 * optional cascade. It also holds reduced source, sink and trap tap info, the element graph,
 * process annotations and a descriptor. serialize only opens and closes the object; writeBody
 * fills it, calling the inherited writeBody first so the base fields lead.
 */
package driven.management.cascading3.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.cascading.json.info.InfoSerializer;
import driven.management.cascading3.info.Cascading3FlowNodeInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.io.IOException;

public class Cascading3FlowNodeInfoSerializer extends InfoSerializer<Cascading3FlowNodeInfo>
{

  @Override
  public Class<Cascading3FlowNodeInfo> handledType()
  {
    return Cascading3FlowNodeInfo.class;
  }

  @Override
  public void serialize( Cascading3FlowNodeInfo flowNodeInfo, JsonGenerator jsonGenerator,
                         SerializerProvider serializerProvider )
    throws IOException
  {
    jsonGenerator.writeStartObject();
    this.writeBody( flowNodeInfo, jsonGenerator, serializerProvider );
    jsonGenerator.writeEndObject();
  }


  @Override
  protected void writeBody( Cascading3FlowNodeInfo flowNodeInfo, JsonGenerator jsonGenerator,
                            SerializerProvider serializerProvider )
    throws IOException
  {
    super.writeBody( flowNodeInfo, jsonGenerator, serializerProvider );
    // The type is always the node process type, whatever the info object holds.
    jsonGenerator.writeStringField( CascadingFields.TYPE, ProcessType.node.toString() ); // e.g. node
    jsonGenerator.writeStringField( CascadingFields.ID, flowNodeInfo.getID() );
    jsonGenerator.writeStringField( CascadingFields.NAME, flowNodeInfo.getName() );
    // The ordinal is read from the underlying flow node rather than from the info object.
    jsonGenerator.writeNumberField( "ordinal", flowNodeInfo.getFlowNode().getOrdinal() );
    // The slice kind field appears only when a kind is set; a null kind leaves the field out
    // instead of writing null.
    if (flowNodeInfo.getKind() != null)
    jsonGenerator.writeStringField( InfoFields.SLICE_KIND, flowNodeInfo.getKind() );
    jsonGenerator.writeStringField( InfoFields.PROCESS_ID, flowNodeInfo.getProcessID() );

    SerializerUtils.writeOwner( jsonGenerator );
    // Parents are written in a fixed order: app, flow, step and then cascade. The step entry takes
    // the document parent ID.
    jsonGenerator.writeArrayFieldStart( InfoFields.PARENTS );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.app.toString(),
                                 flowNodeInfo.getAppID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.flow.toString(),
                                 flowNodeInfo.getFlowID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.step.toString(),
                                 flowNodeInfo.getDocumentParentID() );

    // The cascade ID is reached through the step's flow. When it is null no cascade parent is
    // written, so the array holds three entries instead of four.
    String cascadeID = flowNodeInfo.getFlowStep().getFlow().getCascadeID();
    if (cascadeID != null)
      SerializerUtils.writeTypeID( jsonGenerator, ProcessType.cascade.toString(),
                                 cascadeID );
    jsonGenerator.writeEndArray();

    TapSerializer.writeReducedTapsInfo( jsonGenerator,
                                        InfoFields.SOURCES,
                                        flowNodeInfo.getSourceTapInfo() );


    TapSerializer.writeReducedTapsInfo( jsonGenerator,
                                        InfoFields.SINKS,
                                        flowNodeInfo.getSinkTapInfo() );

    TapSerializer.writeReducedTapsInfo( jsonGenerator,
                                        InfoFields.TRAPS,
                                        flowNodeInfo.getTrapTapInfo() );

    // Because an object is already open here, the element graph's serializer has to emit
    // name/value pairs that land inside this nested object.
    jsonGenerator.writeObjectFieldStart( InfoFields.GRAPH );
    jsonGenerator.writeObject( flowNodeInfo.getElementGraphInfo() );
    jsonGenerator.writeEndObject();

    jsonGenerator.writeObjectField( "processAnnotations", flowNodeInfo.getProcessAnnotations() );

    // isSynthetic is fixed at false for every node this serializer writes.
    jsonGenerator.writeBooleanField( "isSynthetic", false );
    writeFlowNodeDescriptor( jsonGenerator, flowNodeInfo );
  }

  /**
   * writes a short list of key value pairs to provide additional info
   */
  private void writeFlowNodeDescriptor( JsonGenerator jsonGenerator,
                                        Cascading3FlowNodeInfo flowNodeInfo )
    throws IOException
  {
    // The descriptor is the last thing written for a node, through the inherited writeDescriptor
    // under the FLOW_NODE_DESCRIPTOR field.
    writeDescriptor( jsonGenerator, InfoFields.FLOW_NODE_DESCRIPTOR, flowNodeInfo.getFlowNodeDescriptor() );
  }

}
