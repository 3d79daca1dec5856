/*
 * Writes a CascadeInfo as one JSON object in the same layout as the app record: base body, type
 * "cascade", id, name, optional tags, owner, and then the links. The parents array points at the
 * owning app, and the children are the cascade's flows, written by the base class's writeChildren.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.CascadeInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.util.StringUtil;

import java.io.IOException;

public class CascadeInfoSerializer extends InfoSerializer<CascadeInfo>
  {

  @Override
  public Class<CascadeInfo> handledType()
    {
    return CascadeInfo.class;
    }

  @Override
  public void serialize( CascadeInfo cascadeInfo, JsonGenerator generator, SerializerProvider serializerProvider ) throws IOException
    {
    generator.writeStartObject();

    writeBody( cascadeInfo, generator, serializerProvider );

    generator.writeStringField( CascadingFields.TYPE, ProcessType.cascade.toString() );
    generator.writeStringField( CascadingFields.ID, cascadeInfo.getID() );
    generator.writeStringField( CascadingFields.NAME, cascadeInfo.getName() );

    // Only the cascade's own tags are used here; no protocol default tags are merged in. Empty
    // tags skip both the TAGS field and the domain tags.
    String tags = cascadeInfo.getTags();

    if( !StringUtil.isEmpty( tags ) )
      {
      if( !getProtocolConfig().isMixedCaseTagsAllowed() )
        tags = StringUtil.toLowerCase( tags );

      generator.writeStringField( InfoFields.TAGS, tags );
      SerializerUtils.writeDomainTags( generator, tags );
      }

    SerializerUtils.writeOwner( generator );

    // The parents array always holds exactly one type/id entry, naming the app given by getAppID.
    generator.writeArrayFieldStart( InfoFields.PARENTS );
    SerializerUtils.writeTypeID( generator, ProcessType.app.toString(), cascadeInfo.getAppID() );
    generator.writeEndArray();

    // The children list is written with the flow type and the ids from getFlowIDs, after the
    // parents array.
    writeChildren( generator, InfoFields.CHILDREN, ProcessType.flow.toString(), cascadeInfo.getFlowIDs() );

    generator.writeEndObject();
    }
  }
