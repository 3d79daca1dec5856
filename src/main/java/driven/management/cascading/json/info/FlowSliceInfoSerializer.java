/*
 * Writes a flow slice as one JSON object. All its fields are emitted inside serialize itself,
 * after the shared InfoSerializer body: the slice's identity, kind, process IDs, optional status,
 * owner and parents. The parents array places the slice under its app, flow, step and node.
 * writeParents is protected, so a subclass can change that chain.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;

import java.io.IOException;

public class FlowSliceInfoSerializer extends InfoSerializer<FlowSliceInfo>
  {
  @Override
  public Class<FlowSliceInfo> handledType()
    {
    return FlowSliceInfo.class;
    }

  @Override
  public void serialize( FlowSliceInfo value, JsonGenerator jsonGenerator, SerializerProvider provider ) throws IOException
    {
    jsonGenerator.writeStartObject();
    writeBody( value, jsonGenerator, provider );

    jsonGenerator.writeStringField( CascadingFields.TYPE, ProcessType.slice.toString() );

    jsonGenerator.writeStringField( CascadingFields.ID, value.getID() );
    // getKind must be non-null since its toString is called. Status, just below, is the only field
    // that is skipped when null.
    jsonGenerator.writeStringField( CascadingFields.SLICE_KIND, value.getKind().toString() );

    jsonGenerator.writeStringField( CascadingFields.NAME, value.getName() );
    jsonGenerator.writeStringField( InfoFields.PARENT_PROCESS_ID, value.getParentProcessID() );
    jsonGenerator.writeStringField( InfoFields.PROCESS_ID, value.getProcessID() );

    if( value.getStatus() != null )
      jsonGenerator.writeStringField( StatsFields.STATUS, value.getStatus().toString() );

    SerializerUtils.writeOwner( jsonGenerator );

    writeParents( jsonGenerator, value );

    jsonGenerator.writeEndObject();
    }

  /**
   * Entries run from the outermost ancestor to the nearest (app, flow, step, node), each written
   * as a type/ID pair.
   */
  protected void writeParents( JsonGenerator jsonGenerator, FlowSliceInfo value ) throws IOException
    {
    jsonGenerator.writeArrayFieldStart( InfoFields.PARENTS );

    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.app.toString(), value.getAppID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.flow.toString(), value.getFlowID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.step.toString(), value.getStepID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.node.toString(), value.getNodeID() );

    jsonGenerator.writeEndArray();
    }
  }
