/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats.hadoop;

import cascading.management.state.ClientState;
import cascading.stats.CascadingStats;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stats of one Hadoop task of a step (2.x shape): new HadoopSliceStats( "task-id", Kind.MAPPER,
 * stepStats, clientState ) adds itself to the step's task stats. Its task id is its id; the
 * stand-in records no attempts.
 */
public class HadoopSliceStats extends CascadingStats<Void>
  {
  public enum Kind
    {
      MAPPER, REDUCER
    }

  public interface HadoopAttempt
    {
    CascadingStats.Status getStatusFor();

    int getEventId();

    int getTaskRunTime();

    String getTaskStatus();

    String getTaskTrackerHttp();
    }

  private final String id;
  private final Kind kind;
  private final HadoopStepStats stepStats;

  public HadoopSliceStats( String id, Kind kind, HadoopStepStats stepStats, ClientState clientState )
    {
    super( id, clientState );
    this.id = id;
    this.kind = kind;
    this.stepStats = stepStats;

    stepStats.taskStats.put( id, this );
    }

  @Override
  public String getID()
    {
    return id;
    }

  public Kind getKind()
    {
    return kind;
    }

  public String getTaskID()
    {
    return id;
    }

  public String getJobID()
    {
    return stepStats.getJobID();
    }

  public String getState()
    {
    return getStatus().name();
    }

  /** 1 once successful, else 0. */
  public float getProgress()
    {
    // The host reads the task's fractional progress from Hadoop; here it only ever jumps from 0 to
    // 1.
    return isSuccessful() ? 1 : 0;
    }

  public long getFinishTime()
    {
    return getFinishedTime();
    }

  public Map<Integer, HadoopAttempt> getAttempts()
    {
    return Collections.emptyMap();
    }

  public String[] getDiagnostics()
    {
    return getThrowableTrace();
    }

  /** All counters, by group. */
  public Map<String, Map<String, Long>> getCounters()
    {
    Map<String, Map<String, Long>> counters = new LinkedHashMap<String, Map<String, Long>>();

    for( String group : getCounterGroups() )
      {
      Map<String, Long> groupCounters = new LinkedHashMap<String, Long>();

      for( String counter : getCountersFor( group ) )
        groupCounters.put( counter, getCounterValue( group, counter ) );

      counters.put( group, groupCounters );
      }

    return counters;
    }
  }
