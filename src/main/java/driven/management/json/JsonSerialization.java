package driven.management.json;

import driven.DrivenException;
import driven.com.fasterxml.jackson.databind.JsonSerializer;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.com.fasterxml.jackson.databind.SerializationFeature;
import driven.com.fasterxml.jackson.databind.module.SimpleModule;
import driven.com.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.protocol.ProtocolConfigProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Writes values as JSON documents with one object mapper holding the serializers a subclass
 * provides, and reads documents back as maps. Failures are thrown as DrivenException.
 */
public abstract class JsonSerialization
  {
  protected ProtocolConfigProvider protocolConfigProvider;

  private final ObjectMapper mapper;

  /**
   * @param pretty indents the written documents
   */
  public JsonSerialization( ProtocolConfigProvider protocolConfigProvider, boolean pretty )
    {
    // Set before getCascadingSerializers runs, as subclasses hand it to their serializers.
    this.protocolConfigProvider = protocolConfigProvider;

    SimpleModule module = new SimpleModule( getClass().getSimpleName() );
    // This runs inside the base constructor, before the subclass's own fields are initialised.
    // Only protocolConfigProvider may be relied on here.
    module.setSerializers( getCascadingSerializers() );

    mapper = new ObjectMapper();
    mapper.registerModule( module );

    if( pretty )
      mapper.enable( SerializationFeature.INDENT_OUTPUT );
    }

  protected abstract SimpleSerializers getCascadingSerializers();

  /**
   * The document type of the CascadingSerializer the mapper selects for the value's class.
   */
  public String getDocumentType( Object value )
    {
    JsonSerializer<Object> serializer;

    try
      {
      // This is the same lookup that write uses, so the type matches the serializer that writes
      // the value. A null value throws NullPointerException.
      serializer = mapper.getSerializerProviderInstance().findValueSerializer( value.getClass(), null );
      }
    catch( IOException exception )
      {
      throw new DrivenException( exception );
      }

    // Values handled by Jackson's own serializers have no document type, so they are rejected
    // here.
    if( !( serializer instanceof CascadingSerializer ) )
      throw new DrivenException( "no cascading serializer for: " + value.getClass().getName() );

    return ( (CascadingSerializer) serializer ).getDocumentType();
    }

  public String write( Object value )
    {
    try
      {
      return mapper.writeValueAsString( value );
      }
    catch( IOException exception )
      {
      throw new DrivenException( exception );
      }
    }

  public void write( Object value, File file )
    {
    try
      {
      mapper.writeValue( file, value );
      }
    catch( IOException exception )
      {
      throw new DrivenException( exception );
      }
    }

  public Map read( File file )
    {
    try
      {
      // Documents come back as plain maps, lists and scalars, not as the types that were written.
      return mapper.readValue( file, Map.class );
      }
    catch( IOException exception )
      {
      throw new DrivenException( exception );
      }
    }
  }
