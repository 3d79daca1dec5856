/*
 * Writes TapInfo as a JSON "tap" document in two forms: the full form used by serialize, and a
 * reduced form used when a list of taps is embedded in another document. Both go through
 * writeTapInfo. It emits identity, location, scheme and size fields, then a parents array of the
 * tap's parent and its app. Next come nested children, recursively in the same form, or for a
 * childless tap in full form a parts array. The property array comes last. The reduced form leaves
 * out owner, tags, parentID and parts.
 */
package driven.management.cascading.json.common;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapsInfo;
import driven.management.json.CascadingSerializer;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.util.StringUtil;

import java.io.IOException;
import java.util.List;

/**
 * JacksonJSON serializer for Cascading {@link TapInfo} objects.
 */
public class TapSerializer extends CascadingSerializer<TapInfo>
  {

  @Override
  public String getDocumentType()
    {
    return "tap";
    }

  /**
   * Writes a named array field, so the caller must have an object open; each tap is written in
   * reduced form.
   */
  public static void writeReducedTapsInfo( JsonGenerator jsonGenerator, String fieldName, TapsInfo<Object> tapsInfo ) throws IOException
    {
    jsonGenerator.writeArrayFieldStart( fieldName );

    for( TapInfo tapInfo : tapsInfo.getTaps() )
      writeReducedTapInfo( jsonGenerator, tapInfo );

    jsonGenerator.writeEndArray();
    }

  protected static void writeReducedTapInfo( JsonGenerator jsonGenerator, TapInfo tapInfo ) throws IOException
    {
    writeTapInfo( jsonGenerator, tapInfo, true );
    }

  /**
   * A null number is written as an explicit JSON null rather than left out, so the key is always
   * present; the Integer variant below does the same.
   */
  static void writeNullSafeLongField( JsonGenerator jsonGenerator, String fieldName, Long number ) throws IOException
    {
    if( number == null )
      jsonGenerator.writeNullField( fieldName );
    else
      jsonGenerator.writeNumberField( fieldName, number );
    }

  static void writeNullSafeIntegerField( JsonGenerator jsonGenerator, String fieldName, Integer number ) throws IOException
    {
    if( number == null )
      jsonGenerator.writeNullField( fieldName );
    else
      jsonGenerator.writeNumberField( fieldName, number );
    }

  @Override
  public Class<TapInfo> handledType()
    {
    return TapInfo.class;
    }

  @Override
  public void serialize( TapInfo tapInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException
    {
    writeTapInfo( jsonGenerator, tapInfo, false );
    }

  private static void writeTapInfo( JsonGenerator jsonGenerator, TapInfo tapInfo, boolean isReduced ) throws IOException
    {
    jsonGenerator.writeStartObject();

    jsonGenerator.writeStringField( CascadingFields.TYPE, "tap" );
    jsonGenerator.writeStringField( CascadingFields.ID, tapInfo.getID() );

    // The name field is omitted when empty, while the other string fields are always written.
    if(!StringUtil.isEmpty(tapInfo.getName()))
      jsonGenerator.writeStringField( "name", tapInfo.getName() );
    jsonGenerator.writeStringField( "protocol", tapInfo.getProtocol() );
    jsonGenerator.writeStringField( "uri", tapInfo.getURI() );
    jsonGenerator.writeStringField( "resourceType", tapInfo.getResourceType() );
    // getKind is converted with toString, so TapInfo must supply a non-null kind.
    jsonGenerator.writeStringField( "kind", tapInfo.getKind().toString() );
    jsonGenerator.writeStringField( "tapType", tapInfo.getTapType() );
    jsonGenerator.writeStringField( "schemeType", tapInfo.getSchemeType() );
    jsonGenerator.writeObjectField( "scheme", tapInfo.getScheme() );

    writeNullSafeLongField( jsonGenerator, "size", tapInfo.getTotalSize() );
    writeNullSafeLongField( jsonGenerator, "modifiedTime", tapInfo.getModifiedTime() );

    // Owner comes from SerializerUtils, not from the TapInfo.
    if( !isReduced ) // reduced form omits owner, tags and parentID
        {
      SerializerUtils.writeOwner( jsonGenerator );

      if( !StringUtil.isEmpty( tapInfo.getTags() ) )
        jsonGenerator.writeStringField( InfoFields.TAGS, tapInfo.getTags() );

      jsonGenerator.writeStringField( "parentID", tapInfo.getDocumentParentID() );
      }

    // The parents array always holds two entries: the document parent with its type, then the app.
    jsonGenerator.writeArrayFieldStart( InfoFields.PARENTS );
    SerializerUtils.writeTypeID( jsonGenerator, tapInfo.getParentType().toString(), tapInfo.getDocumentParentID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.app.toString(), tapInfo.getAppId() );
    jsonGenerator.writeEndArray();

    List<TapInfo> children = tapInfo.getChildren();

    // Parts are written only for leaf taps in full form; a reduced tap with no children gets
    // neither parts nor children.
    if( children.isEmpty() && !isReduced )
      {
      List<TapInfo> parts = tapInfo.getParts();

      jsonGenerator.writeArrayFieldStart( "parts" );

      // When no parts are listed the tap stands as its own single part, so a plain file tap yields
      // one part whose ID is its URI.
      if( parts.isEmpty() )
        writePart( jsonGenerator, tapInfo );
      else
        {
        writeParts( jsonGenerator, parts );
        }

      jsonGenerator.writeEndArray();
      }
    else if( !children.isEmpty() )
      {
      jsonGenerator.writeArrayFieldStart( InfoFields.CHILDREN );

      // Recursion passes isReduced through, so nested children keep the parent's form.
      for( TapInfo child : children )
        writeTapInfo( jsonGenerator, child, isReduced );

      jsonGenerator.writeEndArray();
      }

    // The list overload always writes the array, empty or not, so getPropertyInstances must not
    // return null.
    AnnotationSerializerUtil.serializePropertyInstances(jsonGenerator, tapInfo.getPropertyInstances());

    jsonGenerator.writeEndObject();
    }

  private static void writeParts( JsonGenerator jsonGenerator, List<TapInfo> parts ) throws IOException
    {
    for( TapInfo part : parts )
      writePart( jsonGenerator, part );
    }

  /**
   * A part's ID is its URI, not the tap ID, and its size comes from getSize, not the getTotalSize
   * used at the top level.
   */
  private static void writePart( JsonGenerator jsonGenerator, TapInfo tapInfo ) throws IOException
    {
    jsonGenerator.writeStartObject();

    jsonGenerator.writeStringField( CascadingFields.ID, tapInfo.getURI() );
    writeNullSafeLongField( jsonGenerator, "size", tapInfo.getSize() );
    writeNullSafeLongField( jsonGenerator, "blockSize", tapInfo.getBlockSize() );
    writeNullSafeIntegerField( jsonGenerator, "numBlocks", tapInfo.getNumBlocks() );
    writeNullSafeIntegerField( jsonGenerator, "replication", tapInfo.getReplication() );

    jsonGenerator.writeEndObject();
    }
  }
