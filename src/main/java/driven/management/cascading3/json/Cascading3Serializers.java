/*
 * Builds the full serializer set for Cascading 3 in the constructor, so a new instance is ready to
 * use. There are three groups: building blocks shared with other documents, info documents and
 * stats documents. Where a Cascading 3 serializer covers the same type as a common one, only the
 * Cascading 3 one is added.
 */
package driven.management.cascading3.json;

import driven.management.cascading.json.common.FieldsSerializer;
import driven.management.cascading.json.common.OperationSerializer;
import driven.management.cascading.json.common.PipeSerializer;
import driven.management.cascading.json.common.SchemeSerializer;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.cascading.json.info.AppInfoSerializer;
import driven.management.cascading.json.info.CascadeInfoSerializer;
import driven.management.cascading.json.info.FlowSliceInfoSerializer;
import driven.management.cascading.json.stats.CascadeStatsSerializer;
import driven.management.cascading3.json.common.ProcessEdgeSerializer;
import driven.management.cascading3.json.info.Cascading3FlowElementGraphInfoSerializer;
import driven.management.cascading3.json.info.Cascading3FlowInfoSerializer;
import driven.management.cascading3.json.info.Cascading3FlowNodeInfoSerializer;
import driven.management.cascading3.json.info.Cascading3FlowStepInfoSerializer;
import driven.management.cascading3.json.stats.Cascading3AppStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3FlowNodeStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3FlowStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3FlowStepStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3SliceStatsSerializer;
import driven.management.json.CascadingSerializers;

/**
 * Registers the serializers of the Cascading 3 documents. The Cascading 3 element graph, flow stats
 * and step stats serializers take the types of the common ones (ElementGraphInfo, FlowStats,
 * FlowStepStats), so those common ones are not registered.
 */
public class Cascading3Serializers extends CascadingSerializers
  {
  public Cascading3Serializers()
    {
    // Common serializers for fields, operations, schemes, taps and pipes. The process edge
    // serializer belongs to Cascading 3.
    addSerializer( new FieldsSerializer() );
    addSerializer( new OperationSerializer() );
    addSerializer( new SchemeSerializer() );
    addSerializer( new TapSerializer() );
    addSerializer( new PipeSerializer() );
    addSerializer( new ProcessEdgeSerializer() );

    // Info documents. Cascade, app and slice info use the common serializers, while flow, step,
    // node and element graph info use their Cascading 3 forms.
    addSerializer( new CascadeInfoSerializer() );
    addSerializer( new AppInfoSerializer() );
    addSerializer( new Cascading3FlowInfoSerializer() );
    addSerializer( new Cascading3FlowStepInfoSerializer() );
    addSerializer( new Cascading3FlowNodeInfoSerializer() );
    addSerializer( new FlowSliceInfoSerializer() );
    addSerializer( new Cascading3FlowElementGraphInfoSerializer() );

    // Stats documents. Only cascade stats use a common serializer; app, flow, step, node and slice
    // stats use Cascading 3 ones.
    addSerializer( new CascadeStatsSerializer() );
    addSerializer( new Cascading3AppStatsSerializer() );
    addSerializer( new Cascading3FlowStatsSerializer() );
    addSerializer( new Cascading3FlowStepStatsSerializer() );
    addSerializer( new Cascading3FlowNodeStatsSerializer() );
    addSerializer( new Cascading3SliceStatsSerializer() );
    }
  }
