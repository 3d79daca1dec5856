/*
 * Overrides how a flow slice's parents are written, listing its app, flow and step and then the
 * node the slice belongs to.
 */
package driven.management.cascading2.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.json.info.FlowSliceInfoSerializer;
import driven.management.cascading2.info.Cascading2FlowNodeInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.io.IOException;

public class Cascading2FlowSliceInfoSerializer extends FlowSliceInfoSerializer
  {
  @Override
  protected void writeParents( JsonGenerator jsonGenerator, FlowSliceInfo info ) throws IOException
    {
    jsonGenerator.writeArrayFieldStart( InfoFields.PARENTS );

    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.app.toString(), info.getAppID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.flow.toString(), info.getFlowID() );
    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.step.toString(), info.getStepID() );

    // The node ID is rebuilt through Cascading2FlowNodeInfo.makeID from the slice's app, flow and
    // step IDs and the name of its kind, rather than read from a node object. A null kind is
    // passed as a null name.
    Enum kind = info.getKind();
    String nodeID = Cascading2FlowNodeInfo.makeID( info.getAppID(), info.getFlowID(), info.getStepID(), kind == null ? null : kind.name() );

    SerializerUtils.writeTypeID( jsonGenerator, ProcessType.node.toString(), nodeID );

    jsonGenerator.writeEndArray();
    }
  }
