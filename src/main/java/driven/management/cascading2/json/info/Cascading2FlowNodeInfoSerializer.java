/*
 * Serializes Cascading2FlowNodeInfo objects to JSON by extending the base node serializer.
 * writeBody lets the base class write its fields first, then appends the node type, ID, a fixed
 * synthetic flag, the slice kind and a parents array. The parents array links the node upward to
 * its app, flow and step, plus its cascade when the owning flow has one.
 */
package driven.management.cascading2.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.json.info.FlowNodeInfoSerializer;
import driven.management.cascading2.info.Cascading2FlowNodeInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.io.IOException;

public class Cascading2FlowNodeInfoSerializer extends FlowNodeInfoSerializer<Cascading2FlowNodeInfo>
  {
  @Override
  public Class<Cascading2FlowNodeInfo> handledType()
    {
    return Cascading2FlowNodeInfo.class;
    }

  @Override
  public void writeBody( Cascading2FlowNodeInfo info, JsonGenerator jsonGenerator, SerializerProvider provider ) throws IOException
    {
    super.writeBody( info, jsonGenerator, provider );

    jsonGenerator.writeStringField( CascadingFields.TYPE, ProcessType.node.toString() );
    jsonGenerator.writeStringField( CascadingFields.ID, info.getID() );
    jsonGenerator.writeBooleanField( "isSynthetic", true ); // always true
    jsonGenerator.writeStringField( InfoFields.SLICE_KIND, info.getKind() );

    writeParents( info, jsonGenerator );
    }

  /**
   * Writes the parents in a fixed order: app, flow, then step, with the step given by the document
   * parent ID. The cascade entry comes last and only when the flow's cascade ID is non-null, so a
   * flow outside a cascade yields exactly three entries.
   */
  void writeParents( FlowNodeInfo info, JsonGenerator jsonGenerator ) throws IOException
    {
    jsonGenerator.writeArrayFieldStart( InfoFields.PARENTS );

    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.app.toString(), info.getAppID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.flow.toString(), info.getFlowID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.step.toString(), info.getDocumentParentID() );

    String cascadeID = info.getFlowStep().getFlow().getCascadeID(); // may be null

    if( cascadeID != null )
      SerializerUtils.writeTypeID( jsonGenerator, ProcessType.cascade.toString(), cascadeID );

    jsonGenerator.writeEndArray();
    }
  }
