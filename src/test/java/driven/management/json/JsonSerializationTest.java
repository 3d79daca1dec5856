package driven.management.json;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.com.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JsonSerializationTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static class Doc
    {
    String id = "d1";
    String tags = "team:red,nightly,team:blue";
    }

  static class DocSerializer extends CascadingSerializer<Doc>
    {
    @Override
    public String getDocumentType()
      {
      return "Info";
      }

    @Override
    public Class<Doc> handledType()
      {
      return Doc.class;
      }

    @Override
    public void serialize( Doc doc, JsonGenerator generator, SerializerProvider provider ) throws IOException
      {
      generator.writeStartObject();
      generator.writeStringField( "id", doc.id );
      generator.writeBooleanField( "mixedCase", getProtocolConfig().isMixedCaseTagsAllowed() );
      SerializerUtils.writeDomainTags( generator, doc.tags );
      generator.writeArrayFieldStart( "parents" );
      SerializerUtils.writeTypeID( generator, "app", "a1" );
      generator.writeEndArray();
      generator.writeEndObject();
      }
    }

  static class DocSerialization extends JsonSerialization
    {
    DocSerialization( ProtocolConfigProvider provider )
      {
      super( provider, true );
      }

    @Override
    protected SimpleSerializers getCascadingSerializers()
      {
      // registered before the provider is set, which must still reach the serializer
      CascadingSerializers serializers = new CascadingSerializers();
      serializers.addSerializer( new DocSerializer() );
      serializers.setProtocolConfigProvider( protocolConfigProvider );
      return serializers;
      }
    }

  @Test
  public void writesAndReadsBackDocument()
    {
    ProtocolConfigProvider provider = new ProtocolConfigProvider();
    provider.set( new ProtocolConfig( new HashMap<String, String>() ) );

    JsonSerialization serialization = new DocSerialization( provider );
    Doc doc = new Doc();

    assertEquals( "Info", serialization.getDocumentType( doc ) );

    File file = new File( folder.getRoot(), "doc.json" );
    serialization.write( doc, file );
    Map map = serialization.read( file );

    assertEquals( "d1", map.get( "id" ) );
    assertTrue( map.containsKey( "mixedCase" ) );
    assertEquals( Collections.singletonMap( "team", Arrays.asList( "red", "blue" ) ), map.get( "domainTags" ) );
    assertEquals( Collections.singletonList( makeTypeID( "app", "a1" ) ), map.get( "parents" ) );
    assertTrue( serialization.write( doc ).contains( "\"id\" : \"d1\"" ) ); // pretty printed
    }

  private static Map<String, String> makeTypeID( String type, String id )
    {
    Map<String, String> map = new HashMap<String, String>();
    map.put( "type", type );
    map.put( "id", id );
    return map;
    }
  }
