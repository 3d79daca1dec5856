/*
 * Writes a Cascading Operation as a JSON object. The object holds its class name under the type
 * field, an element trace when the operation extends BaseOperation, and its declared Fields. Those
 * Fields are handed to the generator and formatted by whatever serializer handles Fields.
 */
package driven.management.cascading.json.common;

import cascading.operation.BaseOperation;
import cascading.operation.Operation;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;

import java.io.IOException;

/**
 * JacksonJSON serializer for Cascading Operations.
 */
public class OperationSerializer extends CascadingSerializer<Operation>
  {
  @Override
  public Class<Operation> handledType()
    {
    return Operation.class;
    }

  @Override
  public void serialize( Operation operation, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    jsonGenerator.writeStartObject();

    jsonGenerator.writeStringField( CascadingFields.TYPE, operation.getClass().getName() );

    // The trace is reachable only through BaseOperation, so other Operation implementations get no
    // trace field.
    if( operation instanceof BaseOperation )
      SerializerUtils.writeElementTrace( jsonGenerator, ( (BaseOperation) operation ).getTrace() );

    jsonGenerator.writeObjectField( "fieldDeclaration", operation.getFieldDeclaration() );

    jsonGenerator.writeEndObject();
    }
  }
