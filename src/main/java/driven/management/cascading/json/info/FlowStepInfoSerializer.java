/*
 * Writes a flow step as one JSON object: serialize opens and closes it, while writeBody fills it.
 * The body holds the shared InfoSerializer fields, then the step's identity, owner, parents,
 * source, sink and trap taps, an optional status URL and finally the step descriptor. Keeping the
 * body in writeBody lets subclasses of a step type add fields inside the same object.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.io.IOException;

public class FlowStepInfoSerializer<S extends FlowStepInfo> extends InfoSerializer<S>
  {
  @Override
  public Class<S> handledType()
    {
    return (Class<S>) FlowStepInfo.class;
    }

  @Override
  public void serialize( S flowStepInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException
    {
    jsonGenerator.writeStartObject();
    writeBody( flowStepInfo, jsonGenerator, serializerProvider );
    jsonGenerator.writeEndObject();
    }

  @Override
  protected void writeBody( S flowStepInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException
    {
    super.writeBody( flowStepInfo, jsonGenerator, serializerProvider );

    jsonGenerator.writeStringField( CascadingFields.TYPE, ProcessType.step.toString() );
    jsonGenerator.writeStringField( CascadingFields.ID, flowStepInfo.getID() );

    jsonGenerator.writeStringField( CascadingFields.NAME, flowStepInfo.getName() );
    jsonGenerator.writeStringField( InfoFields.PROCESS_ID, flowStepInfo.getProcessID() );

    SerializerUtils.writeOwner( jsonGenerator );

    // Parents are written flow first, then app, unlike the flow serializer, which starts with the
    // app.
    jsonGenerator.writeArrayFieldStart( InfoFields.PARENTS );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.flow.toString(), flowStepInfo.getFlowID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.app.toString(), flowStepInfo.getAppId() );

    // The cascade parent is added only when the owning flow belongs to a cascade. getFlow must
    // return non-null because it is dereferenced either way.
    if( flowStepInfo.getFlow().getCascadeID() != null )
      SerializerUtils.writeTypeID( jsonGenerator, ProcessType.cascade.toString(),
        flowStepInfo.getFlow().getCascadeID() );

    jsonGenerator.writeEndArray();

    TapSerializer.writeReducedTapsInfo( jsonGenerator, InfoFields.SOURCES, flowStepInfo.getSourceTapInfo() );
    TapSerializer.writeReducedTapsInfo( jsonGenerator, InfoFields.SINKS, flowStepInfo.getSinkTapInfo() );
    TapSerializer.writeReducedTapsInfo( jsonGenerator, InfoFields.TRAPS, flowStepInfo.getTrapTapInfo() );

    // A null status URL leaves the field out rather than writing a JSON null.
    String statusURL = flowStepInfo.getStatusURL();
    if( statusURL != null )
      jsonGenerator.writeStringField( InfoFields.STATUS_URL, statusURL );

    writeFlowStepDescriptor( jsonGenerator, flowStepInfo );
    }

  private void writeFlowStepDescriptor( JsonGenerator jsonGenerator, FlowStepInfo flowStepInfo ) throws IOException
    {
    // The shared writeDescriptor writes the descriptor as an object of string arrays.
    writeDescriptor( jsonGenerator, InfoFields.FLOW_STEP_DESCRIPTOR, flowStepInfo.getFlowStepDescriptor() );
    }
  }
