/*
 * Describes one slice of work within a flow for reporting. It holds its own ID together with the
 * application, flow, step and node IDs above it, plus optional process IDs, a kind and a name.
 * Every field except the status is fixed at construction. The document parent is the node when one
 * is given, otherwise the step.
 */
package driven.management.cascading.info;

import cascading.stats.CascadingStats;

public class FlowSliceInfo extends Info {
    protected final String parentID;
    protected final String id;
    protected final String appID;
    protected final String flowID;
    protected final String stepID;
    protected final String nodeID;
    CascadingStats.Status status;

    protected final String parentProcessID;
    protected final String processID;
    protected final Enum kind;
    protected final String name;

    public FlowSliceInfo( InfoFactory infoFactory, String id, String appID, String flowID, String stepID, String nodeID,
                          String parentProcessID, String processID, Enum kind, String name ) {
        super( infoFactory );
        this.id = id;
        this.appID = appID;
        this.flowID = flowID;
        this.nodeID = nodeID;
        this.stepID = stepID;
        // Example: nodeID "n1" with stepID "s1" gives parent "n1", while a null nodeID with stepID
        // "s1" gives "s1".
        this.parentID = nodeID != null ? nodeID : stepID;

        this.parentProcessID = parentProcessID;
        this.processID = processID;
        this.kind = kind;
        this.name = name;
    }

    public FlowSliceInfo( String appID, String flowID, String stepID, String nodeID, String id ) {
        // The short form takes the slice ID last but passes it in the first field position; the
        // factory, process IDs, kind and name are all null.
        this( null, id, appID, flowID, stepID, nodeID, null, null, null, null );
    }

    public CascadingStats.Status getStatus() {
        return status;
    }

    @Override
    public String getID() {
        return this.id;
    }

    @Override
    public String getDocumentParentID() {
        return this.parentID;
    }

    public String getParentProcessID() {
        return parentProcessID;
    }

    public String getProcessID() {
        return processID;
    }

    public Enum getKind() {
        return kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAppID() {
        return appID;
    }

    public String getStepID() {
        return stepID;
    }

    public String getFlowID() {
        return flowID;
    }

    public String getNodeID() {
        return nodeID;
    }
}
