/*
 * Checks that JSON serialization round-trips a document. A custom serializer is registered through
 * a JsonSerialization subclass, written to a file and read back as a map. A Cascading3
 * serialization writes the info of a directory source tap. Both cases take their protocol settings
 * from a ProtocolConfigProvider built on an empty config.
 */
package driven.management.json;

import cascading.scheme.Scheme;
import cascading.tap.local.FileTap;
import cascading.tuple.Fields;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.com.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading3.info.Cascading3InfoFactory;
import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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

  /**
   * The tags mix "key:value" pairs with a bare tag; the expected domainTags map holds only the key
   * "team" with ["red", "blue"].
   */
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
      // This string is what serialization.getDocumentType returns for a Doc.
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
      // getProtocolConfig must resolve through the provider set on the serializers; the test only
      // checks that the field was written.
      generator.writeBooleanField( "mixedCase", getProtocolConfig().isMixedCaseTagsAllowed() );
      SerializerUtils.writeDomainTags( generator, doc.tags );
      generator.writeArrayFieldStart( "parents" );
      // Writes one {"type": "app", "id": "a1"} object into the open array, matching what
      // makeTypeID builds.
      SerializerUtils.writeTypeID( generator, "app", "a1" );
      generator.writeEndArray();
      generator.writeEndObject();
      }
    }

  static class DocSerialization extends JsonSerialization
    {
    DocSerialization( ProtocolConfigProvider provider )
      {
      // This is the serialization whose write(doc) output is expected to be pretty printed.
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
    // An empty setting map leaves every protocol setting at its default.
    provider.set( new ProtocolConfig( new HashMap<String, String>() ) );

    JsonSerialization serialization = new DocSerialization( provider );
    Doc doc = new Doc();

    assertEquals( "Info", serialization.getDocumentType( doc ) );

    File file = new File( folder.getRoot(), "doc.json" );
    // Writes the document to the file; read then parses it back into a plain map.
    serialization.write( doc, file );
    Map map = serialization.read( file );

    assertEquals( "d1", map.get( "id" ) );
    assertTrue( map.containsKey( "mixedCase" ) );
    assertEquals( Collections.singletonMap( "team", Arrays.asList( "red", "blue" ) ), map.get( "domainTags" ) );
    assertEquals( Collections.singletonList( makeTypeID( "app", "a1" ) ), map.get( "parents" ) );
    assertTrue( serialization.write( doc ).contains( "\"id\" : \"d1\"" ) ); // pretty printed
    }

  @Test
  public void directoryTapListsItsPartsAndSumsTheirSizes() throws Exception
    {
    // A directory named like a file, holding two parts of 4 and 2 bytes.
    File directory = folder.newFolder( "in.txt" );
    Files.write( new File( directory, "part-00000" ).toPath(), "abcd".getBytes() );
    Files.write( new File( directory, "part-00001" ).toPath(), "ef".getBytes() );

    ProtocolConfigProvider provider = new ProtocolConfigProvider();
    provider.set( new ProtocolConfig( new HashMap<String, String>() ) );

    // The metadata switch is set only around createTapInfo and cleared in finally, so later tests
    // do not see it; the size and parts must therefore be captured when the info is created, not
    // when it is written.
    System.setProperty( TapInfo.DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA, "true" );
    TapInfo tapInfo;

    try
      {
      FileTap tap = new FileTap( new Scheme( new Fields( "line" ), new Fields( "line" ) ), directory.getPath() );
      tapInfo = new Cascading3InfoFactory().createTapInfo( "a1", "in", tap, null, TapKind.SOURCE, "f1", ProcessType.flow, null );
      }
    finally
      {
      System.clearProperty( TapInfo.DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA );
      }

    JsonSerialization serialization = new Cascading3JsonSerialization( provider, false );
    File file = new File( folder.getRoot(), "tap.json" );
    serialization.write( tapInfo, file );
    Map map = serialization.read( file );

    // The size is the sum of the part sizes, 4 + 2 = 6, and each part is listed once.
    assertEquals( 6, map.get( "size" ) );
    assertEquals( 2, ( (List) map.get( "parts" ) ).size() );
    }

  private static Map<String, String> makeTypeID( String type, String id )
    {
    Map<String, String> map = new HashMap<String, String>();
    map.put( "type", type );
    map.put( "id", id );
    return map;
    }
  }
