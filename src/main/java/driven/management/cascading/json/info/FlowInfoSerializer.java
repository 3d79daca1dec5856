/*
 * Writes a flow's info record as one JSON object: serialize opens and closes it, while writeBody
 * fills it. The body starts with the shared InfoSerializer fields and adds the flow's identity,
 * tags, properties, descriptor, platform details, owner, parents, taps, step children, hash and
 * graph. Optional pieces appear only when present, so readers must allow for missing fields.
 * Keeping the body in writeBody lets a subclass extend it inside the same object.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.json.common.AnnotationSerializerUtil;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;
import driven.management.util.StringUtil;

import java.io.IOException;

public class FlowInfoSerializer<S extends FlowInfo> extends InfoSerializer<S>
  {
  @Override
  public Class<S> handledType()
    {
    // The cast reports the FlowInfo base class for every S, so Jackson ties this serializer to
    // FlowInfo whatever the subtype parameter.
    return (Class<S>) FlowInfo.class;
    }

  @Override
  public void serialize( FlowInfo value, JsonGenerator jsonGenerator, SerializerProvider provider ) throws IOException
    {
    jsonGenerator.writeStartObject();
    writeBody( value, jsonGenerator, provider );
    jsonGenerator.writeEndObject();
    }

  @Override
  public void writeBody( FlowInfo flowInfo, JsonGenerator jsonGenerator, SerializerProvider provider ) throws IOException
    {
    // Runs first so the shared fields lead the object, before the flow-specific ones.
    super.writeBody( (S) flowInfo, jsonGenerator, provider );

    jsonGenerator.writeStringField( CascadingFields.TYPE, ProcessType.flow.toString() );
    jsonGenerator.writeStringField( CascadingFields.ID, flowInfo.getID() );

    jsonGenerator.writeStringField( CascadingFields.NAME, flowInfo.getName() );
    String tags = flowInfo.getTags();

    // Null or empty tags write neither the tags field nor the domain tags.
    if( !StringUtil.isEmpty( tags ) )
      {
      // Unless the protocol config allows mixed case, tags are lower-cased: "Prod,ETL" is sent as
      // "prod,etl". The same string feeds both the raw field and the domain tags.
      if( !getProtocolConfig().isMixedCaseTagsAllowed() )
        tags = StringUtil.toLowerCase( tags );

      jsonGenerator.writeStringField( InfoFields.TAGS, tags );
      SerializerUtils.writeDomainTags( jsonGenerator, tags );
      }

    AnnotationSerializerUtil.serializePropertyInstances( jsonGenerator, flowInfo.getPropertyInstances() );

    writeFlowDescriptor( jsonGenerator, flowInfo );

    // Stays null when the flow has no platform info, and then writePlatformModeMeta writes
    // nothing.
    String platformName = null;
    Object platformInfo = flowInfo.getPlatformInfo();

    if( platformInfo != null )
      {
      // The cast to Object selects the String.valueOf(Object) overload, so whatever the reflected
      // name field holds becomes text.
      platformName = String.valueOf( (Object) ReflectUtil.returnInstanceFieldIfExists( platformInfo, "name" ) );
      jsonGenerator.writeObjectFieldStart( InfoFields.PLATFORM_INFO );
      jsonGenerator.writeStringField( CascadingFields.NAME, platformName );

      // Vendor and version are optional, and each is written only when its reflected field yields
      // a non-null value.
      String vendor = ReflectUtil.returnInstanceFieldIfExists( platformInfo, "vendor" );

      if( vendor != null )
        jsonGenerator.writeStringField( InfoFields.VENDOR, vendor );

      String version = ReflectUtil.returnInstanceFieldIfExists( platformInfo, "version" );

      if( version != null )
        jsonGenerator.writeStringField( InfoFields.VERSION, version );

      jsonGenerator.writeEndObject();
      }

    writePlatformModeMeta( flowInfo, jsonGenerator, platformName );

    SerializerUtils.writeOwner( jsonGenerator );

    jsonGenerator.writeArrayFieldStart( InfoFields.PARENTS );
    // getAppInfo must be non-null here because it is dereferenced. The app parent is written
    // before the cascade parent.
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.app.toString(), flowInfo.getAppInfo().getID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.cascade.toString(), flowInfo.getCascadeID() );
    jsonGenerator.writeEndArray();

    TapSerializer.writeReducedTapsInfo( jsonGenerator, InfoFields.SOURCES, flowInfo.getSourceInfo() );
    TapSerializer.writeReducedTapsInfo( jsonGenerator, InfoFields.SINKS, flowInfo.getSinkInfo() );
    TapSerializer.writeReducedTapsInfo( jsonGenerator, InfoFields.TRAPS, flowInfo.getTrapInfo() );

    writeChildren( jsonGenerator, InfoFields.CHILDREN, ProcessType.step.toString(), flowInfo.getStepIDs() );

    String canonicalHash = flowInfo.getCanonicalHash();

    if( canonicalHash != null )
      jsonGenerator.writeStringField( InfoFields.CANONICAL_HASH, canonicalHash );

    // The element graph comes last and is written only when the flow reports graph info.
    if( flowInfo.hasGraphInfo() )
      writeElementGraph( jsonGenerator, InfoFields.GRAPH, flowInfo.getElementGraphInfo() );
    }

  /**
   * Writes mode fields only for the local and hadoop platforms, compared case-insensitively, and
   * nothing for any other name. "Hadoop" with getIsLocal false gives mode "hadoop" and run mode
   * "parallel", while "LOCAL" gives "local" and "serial".
   */
  protected static void writePlatformModeMeta( FlowInfo flowInfo, JsonGenerator jsonGenerator, String platformName ) throws IOException
    {
    if( platformName == null )
      return;

    platformName = platformName.toLowerCase();

    if( platformName.equals( "local" ) )
      {
      jsonGenerator.writeStringField( InfoFields.PLATFORM_MODE, platformName );
      jsonGenerator.writeStringField( InfoFields.PLATFORM_RUN_MODE, "serial" );
      }
    else if( platformName.equals( "hadoop" ) )
      {
      jsonGenerator.writeStringField( InfoFields.PLATFORM_MODE, platformName );
      // a hadoop flow running in local mode is reported as serial
      jsonGenerator.writeStringField( InfoFields.PLATFORM_RUN_MODE, flowInfo.getIsLocal() ? "serial" : "parallel" );
      }
    }

  private void writeElementGraph( JsonGenerator jsonGenerator, String graph, ElementGraphInfo elementGraphInfo )
    throws IOException
    {
    // The serializer Jackson resolves for ElementGraphInfo writes its content inside this named
    // object.
    jsonGenerator.writeObjectFieldStart( graph );

    jsonGenerator.writeObject( elementGraphInfo );

    jsonGenerator.writeEndObject();
    }

  private void writeFlowDescriptor( JsonGenerator jsonGenerator, FlowInfo flowInfo ) throws IOException
    {
    writeDescriptor( jsonGenerator, InfoFields.FLOW_DESCRIPTOR, flowInfo.getFlowDescriptor() );
    }

  }
