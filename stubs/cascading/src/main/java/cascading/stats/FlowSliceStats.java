/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats;

import cascading.management.state.ClientState;

import java.util.Collections;
import java.util.Map;

/**
 * Stats of one slice (task) of a node (3.x shape): new FlowSliceStats( "slice-1", kind, nodeStats,
 * clientState ) adds itself to the node's stats. The kind is any enum whose constant names a slice
 * kind, e.g. HadoopSliceStats.Kind.MAPPER. The process values come from the stats themselves; the
 * stand-in records no attempts.
 */
public class FlowSliceStats extends CascadingStats<Void>
  {
  public interface FlowSliceAttempt
    {
    CascadingStats.Status getStatus();

    int getEventId();

    long getProcessDuration();

    String getProcessStatus();

    String getStatusURL();
    }

  private final String id;
  private final Enum kind;
  private final FlowNodeStats nodeStats;

  public FlowSliceStats( String id, Enum kind, FlowNodeStats nodeStats, ClientState clientState )
    {
    super( id, clientState );
    this.id = id;
    this.kind = kind;
    this.nodeStats = nodeStats;

    nodeStats.slices.add( this );
    }

  @Override
  public String getID()
    {
    return id;
    }

  public Enum getKind()
    {
    return kind;
    }

  public String getProcessStepID()
    {
    return nodeStats.getFlowNode().getFlowStep().getFlowStepStats().getProcessStepID();
    }

  public String getProcessSliceID()
    {
    return id;
    }

  public String getProcessStatus()
    {
    return getStatus().name();
    }

  /** 1 once successful, else 0. */
  public float getProcessProgress()
    {
    // The host reports the platform's fractional slice progress; here it only ever jumps from 0 to
    // 1.
    return isSuccessful() ? 1 : 0;
    }

  public long getProcessStartTime()
    {
    return getStartTime();
    }

  public long getProcessFinishTime()
    {
    return getFinishedTime();
    }

  public Map<Integer, FlowSliceAttempt> getAttempts()
    {
    return Collections.emptyMap();
    }

  public String[] getDiagnostics()
    {
    return getThrowableTrace();
    }
  }
