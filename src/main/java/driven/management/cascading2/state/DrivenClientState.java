/*
 * Records Cascading client events (flows, cascades, flow steps and stats) as info objects through
 * the inherited record method, and works out one app-level status from the statuses of all flows.
 * recordFlow and recordCascade attach a DrivenFlowListener to each flow ID, and that listener
 * calls processFlowEnd when the flow ends. processFlowEnd and recordStats both pass FlowStats to
 * updateAllStatusesFromFlow, which keeps each unfinished flow's status in activeChildren and
 * tracks the most recent flow outcome. At JVM shutdown a hook waits up to timeout ms for
 * unfinished flows, then processJVMExit picks the final status once and drives the first AppStats
 * to it. Nearly all state is static and shared by every instance in the JVM, guarded by
 * appStatusUpdateLock and the class lock.
 */
package driven.management.cascading2.state;

import cascading.cascade.Cascade;
import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.property.PropertyUtil;
import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;
import cascading.util.ShutdownUtil;

import driven.DrivenException;
import driven.com.google.common.collect.Sets;
import driven.management.cascading.info.AppInfo;
import driven.management.cascading.info.CascadeInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading2.info.Cascading2InfoFactory;
import driven.management.cascading2.json.stats.Cascading2FlowStatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.cascading2.json.stats.hadoop.HadoopFlowStatsSerializer;
import driven.management.state.HeartbeatTimer;
import driven.management.util.ReflectUtil;
import driven.management.util.ThrowableUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DrivenClientState acts as the processor for cascading client state events. These events are
 * in the form of flow, flow step and Cascading stats instances.
 */
public class DrivenClientState extends ClientState {

    private static final Logger LOG = LoggerFactory.getLogger(DrivenClientState.class);

    // statuses that mean a Flow is not yet finished
    private static final Set<CascadingStats.Status> NOT_FINISHED = new HashSet<CascadingStats.Status>(Arrays.asList(CascadingStats.Status.PENDING, CascadingStats.Status.RUNNING, CascadingStats.Status.STARTED, CascadingStats.Status.SUBMITTED));

    /* job config properties */
    // flow timeout
    public static final String SLEEP_DELAY = "cascading.stats.completion.timeout";
    // set product app to fail if flow failes ("true" or "false")
    public static final String CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS = "cascading.management.state.service.appstats.failonflow";
    // set product app to fail if flow pending ("true" or "false")
    public static final String CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING = "cascading.management.state.service.appstats.failonpending";
    // enable persisting the hierarchy of a flow step including Slice FlowNodes
    public static final String CONF_ENABLE_CASCADING2_NODE_RECORDING = "cascading.management.state.service.recordnodes.enabled";

    /**
     * Created at most once by registerShutdownHook, whose class-level synchronization makes the
     * null check and the assignment atomic across constructors.
     */
    private static ShutdownUtil.Hook shutdownHook;
    /**
     * App stats keyed by app ID and filled only by getOrCreateAppStats; end processing and
     * processFlowEnd use whichever value HashMap iteration returns first.
     */
    private static Map<String, AppStats> apps = new HashMap<String, AppStats>();
    /**
     * Milliseconds the shutdown hook waits for unfinished flows; recordStats overwrites it from
     * each FlowStats' SLEEP_DELAY property, so the last flow whose stats are recorded decides it.
     */
    private static int timeout = 3000;

    /**
     * Guards the status fields, activeChildren snapshots and end processing; recordStats takes it
     * before calling updateAllStatusesFromFlow, which takes it again (Java monitors are
     * reentrant).
     */
    private static final Object appStatusUpdateLock = new Object();
    /**
     * Static, so only the first cascade seen in the JVM binds listeners to its flows here; flows
     * of later cascades get listeners only through recordFlow.
     */
    private static boolean flowsListenersAdded = false;
    /**
     * Set once by processJVMExit; after that, updateAllStatusesFromFlow and
     * blockUntilChildrenUpdated return at once, so late flow events cannot change the final app
     * status.
     */
    private static boolean cascadingEndProcessed = false;
    /**
     * Ensures markStarted is called at most once, even when several flows report STARTED.
     */
    private static boolean cascadingStartProcessed = false;
    /**
     * With hasFailedFlow, makes processJVMExit fail the app when any flow failed, even if a later
     * flow succeeded.
     */
    private static boolean isFailAppOnFlowFailure = false;
    /**
     * Makes processJVMExit fail the app when a child is still PENDING at exit and no earlier
     * branch decided the status.
     */
    private static boolean isFailAppOnFlowPending = false;
    /**
     * Start and finish times of the most recent flow seen by handleRecentFlowTracking; 0 in
     * mostRecentStatsFinished means no finished flow has been reported yet.
     */
    private static long mostRecentStatsStart = 0;
    private static long mostRecentStatsFinished = 0;
    private static CascadingStats.Status mostRecentFlowStatus = CascadingStats.Status.PENDING;
    /**
     * Status of the last finished, non-stopped flow in report order; FAILED here fails the app at
     * exit whatever the configuration.
     */
    private static CascadingStats.Status mostRecentNonStoppedFinishedStatus = CascadingStats.Status.PENDING;
    /**
     * Set on any FAILED flow, either from status updates or from processFlowEnd; processJVMExit
     * reads it only when isFailAppOnFlowFailure is true.
     */
    private static boolean hasFailedFlow = false;
    private static boolean enableNodeRecording = true;

    /**
     * Last seen status of each flow that is still PENDING, STARTED, SUBMITTED or RUNNING, keyed by
     * FlowStats; terminal statuses remove the entry. Hashtable makes single put and remove calls
     * synchronized.
     */
    private final static Map<FlowStats, CascadingStats.Status> activeChildren = new Hashtable<FlowStats, CascadingStats.Status>();
    /**
     * Steps whose slice list was empty when first recorded, keyed by step ID; recordStats retries
     * them through checkStepSliceInfoComplete.
     */
    private final static Map<String, FlowStepInfo> stepSliceInfoIncomplete = new Hashtable<String, FlowStepInfo>();

    /**
     * IDs of flows that already have a DrivenFlowListener; processFlowEnd removes the ID, so a
     * later recordFlow for the same ID binds a new listener.
     */
    private final static Set<String> flowsWithBoundListeners = new HashSet<String>();

    /**
     * Registers this class as the Cascading management state service.
     *
     * @param properties Cascading/App/System properties used by the Cascading client
     */
    static public void configure(Map<Object, Object> properties) {
        // Stores this class name under the key Cascading reads to choose its management state
        // service.
        properties.put("cascading.management.state.service.classname", DrivenClientState.class.getName());
    }

    /**
     * Field initializers run while the constructor runs, so a subclass override of
     * createInfoFactory runs before that subclass's own fields are set and must not depend on
     * them.
     */
    protected final InfoFactory infoFactory = createInfoFactory();

    // the Cascading 3 subclass supplies its own InfoFactory
    protected InfoFactory createInfoFactory() {
        return new Cascading2InfoFactory();
    }

    // the Cascading 3 subclass supplies its own AppStats
    protected AppStats createAppStats(String appId, String appName) {
        return new AppStats(appId, appName, this);
    }

    public DrivenClientState() {
        // Each instance calls the hook registration, but only the first call registers a hook.
        super();
        // ensures that in-memory representations are updated before we shutdown
        registerShutdownHook();
    }

    /**
     * Missing keys keep the previous static values, and the values apply to every instance in the
     * JVM. Boolean.valueOf yields true only for the string "true" in any case; a null value
     * becomes "null" and so false.
     */
    public void setProperties(Map<Object, Object> properties) {
        if (properties.containsKey(CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS)) {
            isFailAppOnFlowFailure = Boolean.valueOf(String.valueOf(properties.get(CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS)));
        }
        if (properties.containsKey(CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING)) {
            isFailAppOnFlowPending = Boolean.valueOf(String.valueOf(properties.get(CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING)));
        }
        if (properties.containsKey(CONF_ENABLE_CASCADING2_NODE_RECORDING)) {
            enableNodeRecording = Boolean.valueOf(String.valueOf(properties.get(CONF_ENABLE_CASCADING2_NODE_RECORDING)));
        }

    }

    @Override
    public void recordStats(CascadingStats stats) {
        // Null stats are ignored so that each guarded block below can assume a non-null value.
        if (stats == null) {
            LOG.debug("null stats provided");
            return;
        }

        // some stats info is found in the FlowStepStats meta info
        // so this ensures that info is recorded before trying to record the
        // stat node that is being modified
        try {
            if (stats instanceof FlowStepStats) {
                FlowStepStats stepStats = (FlowStepStats) stats;
                stepStats.recordChildStats();
                // Retries slice recording for steps that had no slices when recordFlowStep ran.
                checkStepSliceInfoComplete(stepStats);
            }
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed to record child stats: {} {}", throwable.getClass().getName(), throwable.getMessage());
            LOG.debug("", throwable);
        }

        // Each block has its own try, so a failure in one step still lets the later steps run.
        try {
            record(stats.getID(), stats);
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed to record stats: {} {}", throwable.getClass().getName(), throwable.getMessage());
            LOG.debug("", throwable);
        }

        try {
            // local mode step stats do not have a path to the parent FlowStats so we link up form here
            if (stats instanceof FlowStepStats) {
                FlowStepStats stepStats = (FlowStepStats) stats;
                // Reads the private field "flowStep" by reflection; when it is absent or null,
                // nothing more is recorded. Otherwise stats is reassigned to the parent FlowStats,
                // so the block below updates the app status for that flow.
                FlowStep flowStep = (FlowStep) ReflectUtil.returnInstanceFieldIfExists(stepStats, "flowStep");
                if (flowStep != null) {
                    stats = flowStep.getFlow().getFlowStats();
                    record(stats.getID(), stats);
                }
            }
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed to record flow step stats: {} {}", throwable.getClass().getName(), throwable.getMessage());
            LOG.debug("", throwable);
        }

        try {
            synchronized (appStatusUpdateLock) {
                if (stats instanceof FlowStats) {
                    FlowStats flowStats = (FlowStats) stats;

                    // A non-numeric SLEEP_DELAY throws NumberFormatException, which the catch
                    // below logs, and the status update for this event is skipped.
                    timeout = Integer.valueOf(PropertyUtil.getProperty(flowStats.getFlowProperties(), SLEEP_DELAY, "3000"));
                    AppStats appStats = getOrCreateAppStats(flowStats, this);
                    updateAllStatusesFromFlow(appStats, flowStats);
                }
            }
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed to record stats: {} {}", throwable.getClass().getName(), throwable.getMessage());
            LOG.debug("", throwable);
        }
    }

    @Override
    public void recordFlowStep(FlowStep flowStep) {
        try {

            // The step's info is attributed to the app of the flow that owns the step.
            String appId = flowStep.getFlow().getFlowStats().getAppID();

            FlowStepInfo flowStepInfo = infoFactory.createStepInfo(appId, flowStep);
            record(flowStepInfo.getID(), flowStepInfo);

            // With node recording on, nodes are recorded first and slices afterwards; with it off,
            // only slices are recorded.
            if (enableNodeRecording) {
                recordChildNodesFromStep(flowStepInfo);
            } else {
                recordChildSlicesFromStep(flowStepInfo);
            }
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed to record flow step: {}", throwable.getMessage());
            LOG.debug("", throwable);
        }
    }

    private void recordChildNodesFromStep(FlowStepInfo flowStepInfo) {
        Collection<FlowNodeInfo> nodes = flowStepInfo.getChildNodeInfo();
        for (FlowNodeInfo node : nodes) {
            record(node.getID(), node);
        }

        recordChildSlicesFromStep(flowStepInfo);
    }

    private void recordChildSlicesFromStep(FlowStepInfo flowStepInfo) {
        Collection<FlowSliceInfo> slices = flowStepInfo.getChildSliceInfo();
        // An empty slice list parks the step in stepSliceInfoIncomplete, and the loop below then
        // records nothing.
        if (slices.size() == 0) {
            LOG.debug("no slice info found when when recording flow step info: {}", flowStepInfo.getID());
            stepSliceInfoIncomplete.put(flowStepInfo.getID(), flowStepInfo);
        }

        for (FlowSliceInfo slice : slices) {
            record(slice.getID(), slice);
        }
    }

    @Override
    public void recordFlow(Flow flow) {

        // Runs before and outside the guarded blocks, so the listener is bound even if recording
        // the info objects below fails.
        bindFlowListener(flow);

        // The flow info is built again in each of the three blocks, so a failure in one group
        // (app, flow or taps) does not stop the other groups from being recorded.
        try {
            FlowInfo flowInfo = infoFactory.createFlowInfo(flow);
            AppInfo appInfo = flowInfo.getAppInfo();
            record(appInfo.getID(), appInfo);
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed record AppInfo: {}", throwable.getMessage());
            LOG.debug("", throwable);
        }

        try {
            FlowInfo flowInfo = infoFactory.createFlowInfo(flow);
            record(flowInfo.getID(), flowInfo);
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed to record flow info: {}", throwable.getMessage());
            LOG.debug("", throwable);
        }

        try {
            FlowInfo flowInfo = infoFactory.createFlowInfo(flow);
            // recordTaps catches its own failures, so a bad source tap does not prevent sinks and
            // traps from being recorded; only errors from getting the tap lists reach the catch
            // below.
            recordTaps(flowInfo.getSourceInfo().getTaps(), "source");
            recordTaps(flowInfo.getSinkInfo().getTaps(), "sink");
            recordTaps(flowInfo.getTrapInfo().getTaps(), "trap");
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed to record trap taps: {}", throwable.getMessage());
            LOG.debug("", throwable);
        }
    }

    private void recordTaps(List<TapInfo> tapsInfo, String tapGroupName) {
        try {
            for (TapInfo tapInfo : tapsInfo) {
                // A failure stops the remaining taps in this group only.
                record(tapInfo.getID(), tapInfo);
            }
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed to record {} Taps: {}", tapGroupName, throwable.getMessage());
            LOG.debug("", throwable);
        }
    }

    @Override
    public void recordCascade(Cascade cascade) {
        if (!flowsListenersAdded) {
            for (Flow curFlow : cascade.getFlows()) {
                bindFlowListener(curFlow);
            }
            flowsListenersAdded = true;
        }

        try {
            CascadeInfo cascadeInfo = infoFactory.createCascadeInfo(cascade.getName(), cascade.getID(), cascade.getTags(), cascade.getFlows());
            record(cascadeInfo.getID(), cascadeInfo);

            // The cascade's stats go through the same path as any other stats event.
            recordStats(cascade.getStats());
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.warn("failed to record stats: {}", throwable.getMessage());
            LOG.debug("", throwable);
        }
    }

    // moves the app into states that will drive it to ready for final processing
    public synchronized void updateAllStatusesFromFlow(AppStats appStats, FlowStats flowStats) {
        // do not update app statuses if end processing is complete
        synchronized (appStatusUpdateLock) {
            // Once end processing has run, flow events are still recorded elsewhere but no longer
            // change the app status.
            if (cascadingEndProcessed) {
                return;
            }

            // Tracking runs for every status, terminal ones included, before the switch maps the
            // flow status onto the app.
            handleRecentFlowTracking(flowStats);

            try {
                switch (flowStats.getStatus()) {
                    case PENDING:
                        // PENDING and SUBMITTED only set the app status when the app is not yet
                        // engaged or finished, so a late PENDING cannot move a running app
                        // backwards.
                        activeChildren.put(flowStats, flowStats.getStatus());
                        // do not overwrite this is if already set to another status
                        if (!appStats.isEngaged() && !appStats.isFinished()) {
                            appStats.markPending();
                        }
                        break;
                    case STARTED:
                        activeChildren.put(flowStats, flowStats.getStatus());
                        // do not overwrite this is if already set to another status
                        if (!cascadingStartProcessed && !appStats.isEngaged() && !appStats.isFinished()) {
                            // Set before markStarted so that a second STARTED flow cannot mark the
                            // app started again.
                            cascadingStartProcessed = true;
                            appStats.markStarted();
                        }
                        break;
                    case SUBMITTED:
                        activeChildren.put(flowStats, flowStats.getStatus());
                        // do not overwrite this is if already set to another status
                        if (!appStats.isEngaged() && !appStats.isFinished()) {
                            appStats.markSubmitted();
                        }
                        break;
                    case RUNNING:
                        activeChildren.put(flowStats, flowStats.getStatus());
                        if (!appStats.isFinished()) {
                            activeChildren.put(flowStats, flowStats.getStatus());

                            // The first RUNNING flow moves the app to RUNNING; later RUNNING
                            // events on an engaged app re-record its stats instead.
                            if (appStats.getStatus() != CascadingStats.Status.RUNNING) {
                                appStats.markRunning();
                            } else if (appStats.isEngaged() && !cascadingEndProcessed) {
                                appStats.recordStats();
                            }
                        }
                        break;
                    case SKIPPED:
                        // Terminal flow statuses drop the flow from activeChildren, so only
                        // unfinished flows hold back shutdown.
                        activeChildren.remove(flowStats);
                        break;
                    case SUCCESSFUL:
                        activeChildren.remove(flowStats);
                        break;
                    case STOPPED:
                        activeChildren.remove(flowStats);
                        break;
                    case FAILED:
                        activeChildren.remove(flowStats);
                        hasFailedFlow = true;
                        break;
                }
            } catch (Exception exception) {
                // A failed transition is logged and the app keeps whatever status it reached
                // before.
                LOG.error("unable to update app status from flow status {}", flowStats.getStatus(), exception);
            }
        }
    }

    /**
     * Worked example: flow A is reported SUCCESSFUL with finish time 100, then flow B FAILED with
     * finish time 90. mostRecentFlowStatus stays SUCCESSFUL because 90 < 100, but
     * mostRecentNonStoppedFinishedStatus becomes FAILED, because it follows report order and not
     * time. Once any flow has finished, starting flows no longer change mostRecentFlowStatus.
     */
    public static void handleRecentFlowTracking(FlowStats flowStats) {
        if (flowStats.isFinished()) {
            // figure out what the most recent finished status is, since we'll need that to to set
            // the appStats status correctly.
            if (!flowStats.isStopped()) {
                mostRecentNonStoppedFinishedStatus = flowStats.getStatus();
            }

            // finished flows take precedence over flows that have only started
            if (flowStats.getFinishedTime() >= mostRecentStatsFinished) {
                // Uses >=, so with equal finish times the later reported flow wins.
                mostRecentFlowStatus = flowStats.getStatus();
                mostRecentStatsFinished = flowStats.getFinishedTime();
            }
        } else if (mostRecentStatsFinished == 0 && flowStats.getStartTime() >= mostRecentStatsStart) {
            // only use current start time if it is more recent
            // but only check if no flows have finished
            mostRecentStatsStart = flowStats.getStartTime();
            // The started flow's status counts only while no flow has finished and its start time
            // is not older than the newest seen.
            mostRecentFlowStatus = flowStats.getStatus();
        }
    }

    /**
     * Needs at least one registered app; with an empty map, iterator().next() throws
     * NoSuchElementException.
     */
    public static AppStats getFirstAppStats() {
        return apps.values().iterator().next();
    }

    // Locks appStatusUpdateLock alone: recording flow stats takes it before the class lock.
    public static void processJVMExit(Throwable throwable) {
        synchronized (appStatusUpdateLock) {
            // only do end processing once as this method can be called from multiple points
            if (cascadingEndProcessed) {
                return;
            }

            // Set before deciding, so a second call from the hook or a caller returns at the check
            // above.
            cascadingEndProcessed = true;
            AppStats appStats = getFirstAppStats();

            try {
                // Branches are tried in order and the first match wins. A failed flow with
                // failonflow set, or a last non-stopped finish of FAILED, fails the app. Example:
                // flows A SUCCESSFUL then B STOPPED, with nothing active, give
                // mostRecentFlowStatus STOPPED and the app ends STOPPED.
                if ((isFailAppOnFlowFailure && hasFailedFlow) || (mostRecentNonStoppedFinishedStatus == CascadingStats.Status.FAILED)) {
                    moveAppToTerminalStatus(appStats, CascadingStats.Status.FAILED, throwable);
                } else if (mostRecentFlowStatus == CascadingStats.Status.SUCCESSFUL && activeChildren.size() == 0) {
                    moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
                } else if (mostRecentFlowStatus == CascadingStats.Status.FAILED) {
                    moveAppToTerminalStatus(appStats, CascadingStats.Status.FAILED, throwable);
                } else if (mostRecentFlowStatus == CascadingStats.Status.STOPPED || activeChildren.values().contains(CascadingStats.Status.STOPPED)) {
                    moveAppToTerminalStatus(appStats, CascadingStats.Status.STOPPED);
                } else if (activeChildren.values().size() == 0) {
                    moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
                } else if (activeChildren.values().size() > 0) {
                    // Example: one child still RUNNING, most recent status RUNNING, nothing
                    // stopped or pending. Every test below is false, so the app falls through to
                    // SUCCESSFUL.
                    if (allSuccessful()) {
                        moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
                    } else if (hasFailures()) {
                        // do not mark the app failed if a child failed but the most recent flow was successful
                        if (!isFailAppOnFlowFailure && mostRecentFlowStatus == CascadingStats.Status.SUCCESSFUL) {
                            // either mark successful whether or not skipped jobs are present
                            moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
                        } else {
                            // mark failed
                            moveAppToTerminalStatus(appStats, CascadingStats.Status.FAILED, throwable);
                        }
                    } else if (isValidStoppedState()) {
                        moveAppToTerminalStatus(appStats, CascadingStats.Status.STOPPED);
                    } else if (hasPending() && isFailAppOnFlowPending) {
                        // A pending child fails the app only when failonpending is set; no
                        // throwable is attached.
                        moveAppToTerminalStatus(appStats, CascadingStats.Status.FAILED);
                    } else {
                        moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
                    }
                } else {
                    LOG.error("unable to determine final status. active children: {}", activeChildren.values());
                }
            } catch (Exception exception) {
                // The end flag stays set, so a status that failed to be set here is not retried.
                LOG.error("unable to set final app status", exception);
            }
        } // end lock
    }

    /**
     * SKIPPED counts as success, and an empty map gives true.
     */
    private static boolean allSuccessful() {
        for (CascadingStats.Status status : activeChildren.values()) {
            if (!(CascadingStats.Status.SUCCESSFUL.equals(status) || CascadingStats.Status.SKIPPED.equals(status))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when some child is STOPPED and no child is FAILED.
     */
    private static boolean isValidStoppedState() {
        if (hasStopped()) {
            for (CascadingStats.Status status : activeChildren.values()) {
                if (CascadingStats.Status.FAILED.equals(status)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean hasFailures() {
        return activeChildren.values().contains(CascadingStats.Status.FAILED);
    }

    private static boolean hasPending() {
        return activeChildren.values().contains(CascadingStats.Status.PENDING);
    }

    private static boolean hasStopped() {
        return activeChildren.values().contains(CascadingStats.Status.STOPPED);
    }

    /*
    Drives the AppStats to the given terminal status by
    repeating the status transitions, so that the final stored state follows
    the expected order of statuses.
     */
    protected static void moveAppToTerminalStatus(AppStats appStats, CascadingStats.Status terminalStatus) {
        // Moves the app with no throwable, so markFailed gets null when this overload is used with
        // FAILED.
        moveAppToTerminalStatus(appStats, terminalStatus, null);
    }

    /**
     * A PENDING app passes through STARTED and RUNNING, and a STARTED app through RUNNING, before
     * the terminal mark. Other states, such as SUBMITTED, go straight to the terminal mark.
     */
    protected static void moveAppToTerminalStatus(AppStats appStats, CascadingStats.Status terminalStatus, Throwable throwable) {
        // make sure we get to running state from dependent states
        if (appStats.getStatus() == CascadingStats.Status.PENDING) {
            // need to get this to STARTED, RUNNING or FINISHED - so move through started and to running.
            appStats.markStartedThenRunning();
        }
        if (appStats.getStatus() == CascadingStats.Status.STARTED) {
            appStats.markRunning();
        }

        // now move to SUCCESSFUL, FAILED or STOPPED
        if (appStats.isFinished()) {
            LOG.debug("move to terminal status called when app already has status {}", appStats.getStatus());
            return;
        }

        switch(terminalStatus) {
            case SUCCESSFUL:
                if (!appStats.isSuccessful()) {
                    appStats.markSuccessful();
                }
                break;
            case STOPPED:
                if (!appStats.isStopped()) {
                    appStats.markStopped();
                }
                break;
            case FAILED:
                if (!appStats.isFailed()) {
                    appStats.markFailed(throwable);
                }
                break;
            default:
                // Only SUCCESSFUL, STOPPED and FAILED are accepted; inside processJVMExit this
                // exception is caught and logged.
                throw new DrivenException("can not move to a terminal status of: " + terminalStatus.name());
        }
    }

    /**
     * Called by DrivenFlowListener when a flow stops, completes or throws. It records diagnostics
     * on the first app, notifies the stats serializer, updates the app status, and then frees the
     * flow ID for rebinding.
     */
    public void processFlowEnd(Flow flow) {
        FlowStats flowStats = flow.getFlowStats();

        if (flowStats.isFailed()) {
             hasFailedFlow = true;
        }

        // A null result means there are no diagnostic stats for this flow, and nothing is stored.
        DiagnosticStats stats = HadoopFlowStatsSerializer.getActiveFlowStats(flowStats);

        if (stats != null) {
            getFirstAppStats().putFinishedFlowStats(stats);
        }

        Cascading2FlowStatsSerializer.notifyFlowFinished(flowStats);

        AppStats appStats = getOrCreateAppStats(flowStats, this);
        updateAllStatusesFromFlow(appStats, flowStats);
        flowsWithBoundListeners.remove(flow.getID());
    }

    private void checkStepSliceInfoComplete(FlowStepStats stepStats) {
        // The unlocked containsKey is a cheap pre-check. The entry is read again under the lock
        // because another thread may remove it in between, so a null entry is skipped.
        if (stepSliceInfoIncomplete.containsKey(stepStats.getID())) {
            Collection<FlowSliceInfo> flowSliceInfo = Collections.emptySet();

            synchronized (stepSliceInfoIncomplete) {
                FlowStepInfo flowStepInfo = stepSliceInfoIncomplete.get(stepStats.getID());

                if (flowStepInfo != null) {
                    flowSliceInfo = flowStepInfo.getChildSliceInfoFromStats(stepStats);
                    // The entry is kept until slices appear or the step finishes, so a finished
                    // step with no slices stops being retried.
                    if (flowSliceInfo.size() != 0 || stepStats.isFinished()) {
                        stepSliceInfoIncomplete.remove(stepStats.getID());
                    }
                }
            }

            // Slices are recorded after the lock is released, so record calls do not hold up other
            // threads that check steps.
            for (FlowSliceInfo slice : flowSliceInfo) {
                record(slice.getID(), slice);
            }
        }
    }

    protected void bindFlowListener(Flow flow) {
        // Keyed by flow ID, so a flow passed through both recordCascade and recordFlow gets only
        // one listener.
        if (flowsWithBoundListeners.contains(flow.getID())) {
            return;
        }
        flow.addListener(new DrivenFlowListener(this));
        flowsWithBoundListeners.add(flow.getID());
    }

    /**
     * Class-level synchronization makes the lookup and insert atomic, so each app ID gets exactly
     * one AppStats and one heartbeat registration.
     */
    public static synchronized AppStats getOrCreateAppStats(FlowStats flowStats, ClientState clientState) {
        return getOrCreateAppStats(flowStats.getAppID(), flowStats.getAppName(), clientState);
    }

    private static synchronized AppStats getOrCreateAppStats(String appId, String appName, ClientState clientState) {
        AppStats appStats = apps.get(appId);
        if (appStats == null) {
            // A DrivenClientState, or a subclass, builds the AppStats through its overridable
            // factory; any other ClientState gets a base AppStats.
            appStats = clientState instanceof DrivenClientState ? ((DrivenClientState) clientState).createAppStats(appId, appName) : new AppStats(appId, appName, clientState);
            apps.put(appId, appStats);

            // Registered only when the AppStats is created, never for an existing app.
            HeartbeatTimer.register(appStats);
        }

        return appStats;
    }

    protected static synchronized void registerShutdownHook() {
        if (shutdownHook == null) {
            shutdownHook = new ShutdownUtil.Hook() {
                @Override
                public Priority priority() {
                    return ShutdownUtil.Hook.Priority.SERVICE_CONSUMER;
                }

                @Override
                public  void execute() {
                    // Reads the static timeout when the hook runs, so the last value set by
                    // recordStats applies; it polls once per second.
                    DrivenClientState.blockUntilChildrenUpdated(timeout, 1000);
                }
            };

            ShutdownUtil.addHook(shutdownHook);
        }
    }

    /**
     * Copies the statuses into a set under the lock, so the wait loop can test them while sleeping
     * without holding the lock.
     */
    private static Set<CascadingStats.Status> getChildrenStates() {
        Set<CascadingStats.Status> childStatus = new HashSet<CascadingStats.Status>(activeChildren.size());

        synchronized (appStatusUpdateLock) {
            for (CascadingStats.Status status : activeChildren.values()) {
                childStatus.add(status);
            }
        }

        return childStatus;
    }

    // Not synchronized on the class: the flow events it waits for take that lock.
    private static void blockUntilChildrenUpdated(int timeout, int delay) {
        // only do end processing once as this method can be called from multiple points
        if (cascadingEndProcessed) {
            return;
        }

        // Needs at least one app, just as processJVMExit does.
        AppStats appStats = getFirstAppStats();
        // An app that never became engaged is finished at once, without waiting for children.
        if (!appStats.isEngaged()) {
            processJVMExit(null);
            return;
        }

        int totalSleep = 0;
        Set<CascadingStats.Status> childStatus = getChildrenStates();
        // Loops only while end processing has not run, the app is engaged, less than timeout
        // ms have slept, and some child is still PENDING, RUNNING, STARTED or SUBMITTED. With
        // timeout 3000 and delay 1000 it sleeps at most three times.
        while(!cascadingEndProcessed && appStats.isEngaged() && totalSleep < timeout && !Sets.intersection(childStatus, NOT_FINISHED).isEmpty()) {
            try {
                // An interrupted sleep is not added to totalSleep, so interruptions do not count
                // toward the timeout.
                Thread.sleep(delay);
                totalSleep += delay;
            } catch (InterruptedException exception) {
                // do nothing
            }

            childStatus = getChildrenStates();
        }

        // Runs whether the children finished or the wait timed out; processJVMExit returns at once
        // if end processing already ran.
        processJVMExit(null);
    }

}
