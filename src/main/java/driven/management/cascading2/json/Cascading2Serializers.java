/*
 * Builds the Jackson serializer set for Cascading 2: the common element serializers, the Cascading
 * 2 pipe serializer, and the info and stats serializers, then platform-specific ones chosen by
 * probing the class loader. Hadoop and local serializers are added independently. When both
 * platforms' flow classes load, both sets are registered, and when neither loads, only the common
 * set is.
 */
package driven.management.cascading2.json;

import driven.management.cascading.json.common.FieldsSerializer;
import driven.management.cascading.json.common.OperationSerializer;
import driven.management.cascading.json.common.SchemeSerializer;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.cascading.json.info.AppInfoSerializer;
import driven.management.cascading.json.info.CascadeInfoSerializer;
import driven.management.cascading.json.info.FlowInfoSerializer;
import driven.management.cascading.json.info.FlowStepInfoSerializer;
import driven.management.cascading.json.stats.CascadeStatsSerializer;
import driven.management.cascading2.json.info.Cascading2FlowElementGraphInfoSerializer;
import driven.management.cascading2.json.info.Cascading2FlowNodeInfoSerializer;
import driven.management.cascading2.json.info.Cascading2FlowSliceInfoSerializer;
import driven.management.cascading2.json.stats.Cascading2AppStatsSerializer;
import driven.management.cascading2.json.stats.Cascading2FlowStatsSerializer;
import driven.management.json.CascadingSerializers;
import driven.management.util.ReflectUtil;

public class Cascading2Serializers extends CascadingSerializers {
  public Cascading2Serializers() {
    addSerializer(new FieldsSerializer());
    addSerializer(new OperationSerializer());
    addSerializer(new SchemeSerializer());
    addSerializer(new TapSerializer());

    // Pipes go through the Cascading 2 serializer so that extents get their short form.
    addSerializer(new Cascading2PipeSerializer());

    addSerializer(new CascadeInfoSerializer());
    addSerializer(new AppInfoSerializer());
    addSerializer(new FlowInfoSerializer());
    addSerializer(new FlowStepInfoSerializer());
    addSerializer(new Cascading2FlowNodeInfoSerializer());
    addSerializer(new Cascading2FlowSliceInfoSerializer());
    addSerializer(new Cascading2FlowElementGraphInfoSerializer());

    addSerializer(new CascadeStatsSerializer());
    addSerializer(new Cascading2AppStatsSerializer());
    addSerializer(new Cascading2FlowStatsSerializer());

    if (isHadoopMode()) {
      // These serializers are named by class name rather than constructed, so this constructor
      // holds no compiled reference to the Hadoop serializer classes.
      addSerializer("driven.management.cascading2.json.info.hadoop.HadoopFlowStepInfoSerializer");
      addSerializer("driven.management.cascading2.json.stats.hadoop.HadoopFlowStatsSerializer");
      addSerializer("driven.management.cascading2.json.stats.hadoop.HadoopStepStatsSerializer");
      addSerializer("driven.management.cascading2.json.stats.hadoop.HadoopFlowSliceStatsSerializer");
    }

    if (isLocalMode()) {
      addSerializer("driven.management.cascading.json.stats.local.LocalFlowStepStatsSerializer");
    }

  }

  protected boolean isLocalMode() {
    // Platform detection is a loadability check on a marker flow class, using this class's own
    // class loader.
    return ReflectUtil.canLoad(getClass().getClassLoader(), "cascading.flow.local.LocalFlow");
  }

  protected boolean isHadoopMode() {
    return ReflectUtil.canLoad(getClass().getClassLoader(), "cascading.flow.hadoop.HadoopFlow");
  }

}
