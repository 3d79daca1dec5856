package driven.management.json;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.meta.CascadingFields;
import driven.management.meta.CollectionSets;
import driven.management.meta.InfoFields;
import driven.management.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field writers shared by the serializers. Each writes into the object or array already open.
 */
public class SerializerUtils
  {
  /**
   * Writes one {"type": type, "id": id} reference object; a null id is written as null.
   */
  public static void writeTypeID( JsonGenerator jsonGenerator, String type, String id ) throws IOException
    {
    jsonGenerator.writeStartObject();
    jsonGenerator.writeStringField( CascadingFields.TYPE, type );
    jsonGenerator.writeStringField( CascadingFields.ID, id );
    jsonGenerator.writeEndObject();
    }

  /**
   * The owner is the system account running the JVM.
   */
  public static void writeOwner( JsonGenerator jsonGenerator ) throws IOException
    {
    // The property is read again on every call.
    jsonGenerator.writeStringField( CascadingFields.OWNER, System.getProperty( "user.name" ) );
    }

  /**
   * Writes the collection set of this JVM as an object; nothing when none is set.
   */
  public static void writeCollectionSet( JsonGenerator jsonGenerator ) throws IOException
    {
    Map<String, String> collectionSet = CollectionSets.getCollectionSet();

    // An empty set leaves out the field entirely rather than writing an empty object.
    if( collectionSet.isEmpty() )
      return;

    jsonGenerator.writeObjectFieldStart( CascadingFields.COLLECTION_SET );

    for( Map.Entry<String, String> entry : collectionSet.entrySet() )
      jsonGenerator.writeStringField( entry.getKey(), entry.getValue() );

    jsonGenerator.writeEndObject();
    }

  public static void writeElementTrace( JsonGenerator jsonGenerator, String trace ) throws IOException
    {
    jsonGenerator.writeStringField( CascadingFields.ELEMENT_TRACE, trace );
    }

  /**
   * Joins the default tags and the given tags with a comma; either may be null or empty.
   */
  public static String mergeTags( String defaultTags, String tags )
    {
    if( StringUtil.isEmpty( defaultTags ) )
      return tags;

    if( StringUtil.isEmpty( tags ) )
      return defaultTags;

    // Duplicates are not removed: "a,b" and "b" give "a,b,b".
    return defaultTags + "," + tags;
    }

  /**
   * Writes the comma-separated tags of the form "domain:value" as an object of domains, each with
   * the list of its values, e.g. "team:a,team:b,x" gives {"team": ["a", "b"]}. Tags without a
   * domain are left out, and so is the field when no tag has one.
   */
  public static void writeDomainTags( JsonGenerator jsonGenerator, String tags ) throws IOException
    {
    // A LinkedHashMap keeps the domains in the order they are first seen.
    Map<String, List<String>> domains = new LinkedHashMap<String, List<String>>();

    // tags must not be null. split drops trailing empty entries, so "a:b," gives one tag.
    for( String tag : tags.split( "," ) )
      {
      int index = tag.indexOf( ':' );

      // Index 0 is an empty domain, as in ":x". That tag is skipped just like a tag with no ':'.
      if( index <= 0 )
        continue;

      // Only the first ':' splits the tag: "a:b:c" gives domain "a" with value "b:c".
      String domain = tag.substring( 0, index ).trim();
      String value = tag.substring( index + 1 ).trim();

      // Values for a repeated domain keep their order and are not deduplicated: "t:a,t:a" gives
      // ["a", "a"].
      if( !domains.containsKey( domain ) )
        domains.put( domain, new ArrayList<String>() );

      domains.get( domain ).add( value );
      }

    if( domains.isEmpty() )
      return;

    jsonGenerator.writeObjectFieldStart( InfoFields.DOMAIN_TAGS );

    for( Map.Entry<String, List<String>> entry : domains.entrySet() )
      {
      jsonGenerator.writeArrayFieldStart( entry.getKey() );

      for( String value : entry.getValue() )
        jsonGenerator.writeString( value );

      jsonGenerator.writeEndArray();
      }

    jsonGenerator.writeEndObject();
    }
  }
