/*
 * Base for the info serializers, reporting "Info" as the document type. It supplies helpers that
 * subclasses call while filling their objects: the shared body start, typed child arrays and
 * descriptor objects.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.json.SerializerUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public abstract class InfoSerializer<I> extends CascadingSerializer<I>
  {
  @Override
  public String getDocumentType()
    {
    return "Info";
    }

  protected void writeBody( I info, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException
    {
    SerializerUtils.writeCollectionSet( jsonGenerator );
    }

  /**
   * An empty ID collection still writes the field, as an empty array.
   */
  protected void writeChildren( JsonGenerator jsonGenerator, String fieldName, String childType, Collection<String> childIDs ) throws IOException
    {
    jsonGenerator.writeArrayFieldStart( fieldName );

    for( String childID : childIDs )
      SerializerUtils.writeTypeID( jsonGenerator, childType, childID );

    jsonGenerator.writeEndArray();
    }


  /**
   * The descriptor map must be non-null. Each key becomes an array of its split values: "a" and
   * "b" joined by the separator give two strings. A null value gives an empty array, and an empty
   * string gives one empty string, because String.split returns the whole input when nothing
   * matches.
   */
  protected void writeDescriptor( JsonGenerator jsonGenerator, String fieldName, Map<String, String> descriptor ) throws IOException
    {
    jsonGenerator.writeObjectFieldStart( fieldName );
    for( String key : descriptor.keySet() )
      {
      String value = descriptor.get( key );
      // multiple values are joined by the record separator character
      String[] values = ( value != null ) ? value.split( "\\u001E" ) : new String[]{};

      jsonGenerator.writeArrayFieldStart( key );

      for( int i = 0; i < values.length; i++ )
        jsonGenerator.writeString( values[ i ] );

      jsonGenerator.writeEndArray();
      }
    jsonGenerator.writeEndObject();
    }


  }
