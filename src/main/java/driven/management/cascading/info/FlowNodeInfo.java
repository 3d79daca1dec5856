/*
 * Base description of one node within a flow step, holding the application ID, the owning step and
 * a node object of type T. Its document parent is the step's ID. The id, name, flow and process
 * IDs, tap summaries and config all default to null, and the slice collections to empty sets, for
 * subclasses to override. The kind changes only through setKind.
 */
package driven.management.cascading.info;

import cascading.flow.FlowStep;
import cascading.stats.FlowStepStats;

import java.util.Collection;
import java.util.Collections;

public class FlowNodeInfo<T> extends Info {
    private String appID;
    private FlowStep flowStep;
    protected T flowNode;
    protected String kind;

    public FlowNodeInfo( InfoFactory infoFactory, String appID, FlowStep flowStep, T flowNode ) {
        super( infoFactory );
        this.appID = appID;
        this.flowStep = flowStep;
        this.flowNode = flowNode;
    }

    public FlowStep getFlowStep() {
        return flowStep;
    }

    @Override
    public String getDocumentParentID() {
        return this.getFlowStep().getID();
    }

    public String getAppID() {
        return appID;
    }

    @Override
    public String getID() {
        // Without an override, a node reports no ID of its own.
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    public String getKind() {
        return kind;
    }

    public void setKind( String kind ) {
        this.kind = kind;
    }

    public String getFlowID() {
        return null;
    }

    public String getProcessID() {
        return null;
    }

    public TapsInfo getSourceTapInfo() {
        return null;
    }

    public TapsInfo getSinkTapInfo() {
        return null;
    }

    public TapsInfo getTrapTapInfo() {
        return null;
    }

    public Collection<FlowSliceInfo> getChildSliceInfoFromStats( FlowStepStats stats ) {
        // Collections.emptySet is immutable, so callers cannot add slices to this default result.
        return Collections.emptySet();
    }

    public Collection<FlowSliceInfo> getChildSliceInfo() {
        return Collections.emptySet();
    }

    public Object getConfig() {
        return null;
    }
}
