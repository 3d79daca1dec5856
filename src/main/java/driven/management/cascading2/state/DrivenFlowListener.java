package driven.management.cascading2.state;

import cascading.flow.Flow;
import cascading.flow.FlowListener;

/**
 * Flow listener used to process Flow completions and notify Driven of flows that had completed.
 */
public class DrivenFlowListener implements FlowListener {

    private final DrivenClientState drivenClientState;

    public DrivenFlowListener(DrivenClientState drivenClientState) {
        this.drivenClientState = drivenClientState;
    }

    public boolean stoppedFlow = false;
    public boolean hasError = false;

    @Override
    public void onStarting(Flow flow) {
    }

    @Override
    public void onStopping(Flow flow) {
        // Set before processFlowEnd so onCompleted, which follows a stop, does not report the same
        // flow twice; a flow whose error was already reported is not reported again.
        stoppedFlow = true;
        if (!hasError) {
            drivenClientState.processFlowEnd(flow);
        }
    }

    @Override
    public void onCompleted(Flow flow) {
        if (stoppedFlow || hasError) {
            return;
        }
        drivenClientState.processFlowEnd(flow);
    }

    @Override
    public boolean onThrowable(Flow flow, Throwable throwable) {
        // a stopped flow was already reported by onStopping
        if (!stoppedFlow) {
            drivenClientState.processFlowEnd(flow);
        }
        hasError = true;
        // do NOT re-throw the error
        return false;
    }
}
