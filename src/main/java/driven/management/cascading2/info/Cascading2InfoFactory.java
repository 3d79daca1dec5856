/*
 * Picks Cascading 2 info objects by runtime type: Hadoop step info for steps assignable to the
 * loaded HadoopFlowStep class, Hadoop, file or generic tap info by tap class, and slice info
 * filled from Hadoop slice stats when present. Hadoop classes are reached only through loaded
 * Class objects, class-name strings and reflective calls.
 */
package driven.management.cascading2.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;
import driven.management.cascading.info.local.FileTapInfo;
import driven.management.cascading2.info.hadoop.HadoopFlowStepInfo;
import driven.management.cascading2.info.hadoop.HadoopTapInfo;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.ReflectUtil;

public class Cascading2InfoFactory extends InfoFactory {

    /**
     * Loaded once when the class initialises; createStepInfo tests each step's class against it
     * with isAssignableFrom.
     */
    protected static final Class HADOOP_FLOW_STEP_CLASS = ReflectUtil.loadClassOrVoid("cascading.flow.hadoop.HadoopFlowStep");

    @Override
    public FlowInfo createFlowInfo(Flow flow) {
        return new Cascading2FlowInfo(this, flow);
    }

    @Override
    public FlowStepInfo createStepInfo(String appId, FlowStep flowStep) {
        if (HADOOP_FLOW_STEP_CLASS.isAssignableFrom(flowStep.getClass())) {
            return new HadoopFlowStepInfo(this, appId, flowStep);
        }
        return new Cascading2FlowStepInfo(this, appId, flowStep);
    }

    @Override
    public TapInfo createTapInfo(String appId, String name, Tap child, Object conf, TapKind kind, String parentId, ProcessType parentType, String tags) {
        TapInfoParam tapInfoParam = new TapInfoParam<>(this, conf, child, kind, parentId, parentType, tags, name, appId);

        TapInfo returnValue;
        // Hfs is tested first, so a tap matching both HFS_CLASS and FILE_TAP_CLASS gets Hadoop
        // info; each kind is built from the same TapInfoParam and build() gives the result.
        if (HFS_CLASS.isAssignableFrom(child.getClass())) {
            returnValue =  new HadoopTapInfo(tapInfoParam);
        } else if (FILE_TAP_CLASS.isAssignableFrom(child.getClass())) {
            returnValue =  new FileTapInfo(tapInfoParam);
        }else {
            returnValue =  new TapInfo<>(tapInfoParam);
        }

        return returnValue.build();
    }

    @Override
    public FlowSliceInfo createFlowSliceInfo(FlowStep flowStep, Object flowNode, Object sliceStats, String id, String appId) {
        if (sliceStats != null) {
            String typeName = sliceStats.getClass().getName();

            // Stats are recognised by exact class name, so a subclass falls through to the basic
            // slice info; job id, task id and kind come from getters called by name.
            if (typeName.equals("cascading.stats.hadoop.HadoopSliceStats")) {
                String flowID = flowStep.getFlow().getID();
                String flowStepID = flowStep.getID();
                String processID = (String) ReflectUtil.invokeInstanceMethodIfExists(sliceStats, "getJobID");
                String nodeName = (String) ReflectUtil.invokeInstanceMethodIfExists(sliceStats, "getTaskID");
                Enum hadoopProcessType = (Enum) ReflectUtil.invokeInstanceMethodIfExists(sliceStats, "getKind");
                // The task id serves as both node name and process name.
                String processName = nodeName;

                return new FlowSliceInfo(this, id, appId,
                        flowID, flowStepID, null, processID, nodeName, hadoopProcessType,
                        processName);
            }
        }

        // Null or non-Hadoop stats give slice info without process details, taking the flow ID
        // from flowStep.getFlowID rather than from the flow object.
        return new FlowSliceInfo(appId,
                flowStep.getFlowID(), flowStep.getID(),null, id);
    }

    public Cascading2FlowNodeInfo createFlowNodeInfo(String appID, FlowStep flowStep, String kind) {
        return new Cascading2FlowNodeInfo(this, appID, flowStep, kind);
    }
}
