/*
 * Writes a Cascading Fields as a JSON object. An undefined field set becomes a single "kind"
 * string. A defined one becomes a "names" array plus optional "types" and "comparators" arrays.
 * Types and comparators are fetched by method name through ReflectUtil rather than by direct call.
 */
package driven.management.cascading.json.common;

import cascading.tuple.Fields;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.util.ReflectUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Comparator;

/**
 * JacksonJSON serializer for Cascading Fields.
 */
public class FieldsSerializer extends CascadingSerializer<Fields> {
  @Override
  public Class<Fields> handledType()
    {
    return Fields.class;
    }

  @Override
  public void serialize( Fields fields,
                         JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    jsonGenerator.writeStartObject();

    // Undefined sets write only their toString text, with no names, types or comparators.
    if( !fields.isDefined() )
      jsonGenerator.writeStringField( "kind", fields.toString() );
    else
      {
      jsonGenerator.writeArrayFieldStart( "names" );

      // Names are either Strings, written as JSON strings, or position numbers, written as JSON
      // numbers after an Integer cast.
      for( Comparable name : fields )
        {
        if( name instanceof String )
          jsonGenerator.writeString( name.toString() );
        else
          jsonGenerator.writeNumber( (Integer) name );
        }

      jsonGenerator.writeEndArray();

      Type[] types = ReflectUtil.invokeInstanceMethodIfExists( fields, "getTypes" );

      // The "types" field is omitted when no types are declared, rather than written empty.
      if( types != null && types.length != 0 )
        {
        jsonGenerator.writeArrayFieldStart( "types" );

        for( Type type : types )
          {
          // Null entries stay null so type positions line up with the names. A Class writes its
          // canonical name, e.g. java.lang.String. Any other Type writes the name of its own
          // implementing class, not the type it describes.
          if( type == null )
            jsonGenerator.writeNull();
          else if( type instanceof Class )
            jsonGenerator.writeString( ( (Class) type ).getCanonicalName() );
          else
            jsonGenerator.writeString( type.getClass().getCanonicalName() );
          }

        jsonGenerator.writeEndArray();
        }

      Boolean hasComparators = ReflectUtil.invokeInstanceMethodIfExists( fields, "hasComparators" );

      // Comparators are fetched only when hasComparators reports true; the result is unboxed here.
      if( hasComparators )
        {
        Comparator[] comparators = ReflectUtil.invokeInstanceMethodIfExists( fields, "getComparators" );

        if( comparators != null && comparators.length != 0 )
          {
          jsonGenerator.writeArrayFieldStart( "comparators" );

          for( Comparator comparator : comparators )
            {
            // Each comparator is written as its class's canonical name, with null entries kept
            // null to preserve positions.
            if( comparator == null )
              jsonGenerator.writeNull();
            else
              jsonGenerator.writeString( comparator.getClass().getCanonicalName() );
            }

          jsonGenerator.writeEndArray();
          }
        }
      }

    jsonGenerator.writeEndObject();
    }
  }
