/*
 * Cascading 3 implementation of InfoFactory that creates the version-specific flow, step, node,
 * tap and slice info objects. Tap info picks its class by the tap's runtime type, and the HFS and
 * local-file variants are loaded by class name through ReflectUtil. Every tap info is returned
 * only after build() fills in its details. Node and slice info take their kind and IDs from the
 * step's statistics.
 */
package driven.management.cascading3.info;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.ReflectUtil;

public class Cascading3InfoFactory extends InfoFactory {

  @SuppressWarnings("unchecked")
  @Override
  public FlowInfo createFlowInfo(Flow flow) {
    return new Cascading3FlowInfo(this, flow);
  }

  @SuppressWarnings("unchecked")
  @Override
  public FlowStepInfo createStepInfo(String appID, FlowStep flowStep) {
    return new Cascading3FlowStepInfo(this, appID, flowStep);
  }

  @Override
  public FlowNodeInfo createFlowNodeInfo(String appID, FlowStep flowStep, Object nodeObject) {
    FlowNode flowNode = (FlowNode) nodeObject;
    // Requires the step to have stats and a node stats entry for this node's ID; the node kind
    // comes from that entry.
    FlowNodeStats flowNodeStats = flowStep.getFlowStepStats().getChildWith(flowNode.getID());

    return new Cascading3FlowNodeInfo(this, appID, flowNode, flowNodeStats.getKind());
  }

  @SuppressWarnings("unchecked")
  @Override
  public TapInfo createTapInfo(String appId, String name, Tap child, Object conf, TapKind kind,
                               String parentId, ProcessType parentType, String tags) {
    TapInfoParam tapInfoParam =
        new TapInfoParam<Object>(this, conf, child, kind, parentId, parentType, tags, name, appId);

    TapInfo returnValue;
    // The HFS check comes first, so a tap class matching both HFS_CLASS and FILE_TAP_CLASS gets
    // HFS info.
    if (HFS_CLASS.isAssignableFrom(child.getClass())) { // Hfs tap match

      returnValue = ReflectUtil
          .newInstance("driven.management.cascading3.info.hfs.HfsTapInfo", tapInfoParam);

    } else if (FILE_TAP_CLASS.isAssignableFrom(child.getClass())) {  // Local tap match
      returnValue = ReflectUtil
          .newInstance("driven.management.cascading.info.local.FileTapInfo", tapInfoParam);
    } else {
      // Any other tap gets the plain TapInfo with the same parameters.
      returnValue = new TapInfo<Object>(tapInfoParam);
    }

    // build() gathers the details; for HfsTapInfo this queries the file system.
    return returnValue.build();
  }

  @Override
  public FlowSliceInfo createFlowSliceInfo(FlowStep flowStep, Object flowNode, Object sliceStats,
                                           String id, String appId) {
    FlowSliceStats flowSliceStats = (FlowSliceStats) sliceStats;
    String flowID = flowStep.getFlow().getID();
    String stepID = flowStep.getID();
    String nodeID = ((FlowNode) flowNode).getID();
    // The parent process ID is the step's process ID reported by the slice stats.
    String parentProcessID = flowSliceStats.getProcessStepID();
    String processID = flowSliceStats.getProcessSliceID();

    Enum kind = flowSliceStats.getKind();
    // The name reuses the process slice ID, so name and processID are always equal.
    String name = flowSliceStats.getProcessSliceID();

    return new FlowSliceInfo(this, id, appId, flowID, stepID, nodeID, parentProcessID, processID,
                             kind, name);
  }
}
