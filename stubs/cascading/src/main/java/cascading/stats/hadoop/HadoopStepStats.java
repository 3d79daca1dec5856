/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats.hadoop;

import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.stats.FlowStepStats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stats of a HadoopFlowStep (2.x shape): its job id is the step's id, and its tasks are the
 * HadoopSliceStats made with it, by id.
 */
public class HadoopStepStats extends FlowStepStats
  {
  final Map<String, HadoopSliceStats> taskStats = new LinkedHashMap<String, HadoopSliceStats>();

  public HadoopStepStats( FlowStep flowStep, ClientState clientState )
    {
    super( flowStep, clientState );
    }

  public String getJobID()
    {
    return getProcessStepID();
    }

  /** The stand-in's jobs have no status page. */
  public String getStatusURL()
    {
    return null;
    }

  public Map<String, HadoopSliceStats> getTaskStats()
    {
    return new LinkedHashMap<String, HadoopSliceStats>( taskStats );
    }

  /** The stand-in holds all task detail already, so there is nothing to fetch. */
  public void captureDetail( boolean captureAttempts )
    {
    }

  /** 1 once successful, else 0. */
  public float getMapProgress()
    {
    // The host reads the running job's fractional map and reduce progress; here both only ever
    // jump from 0 to 1.
    return isSuccessful() ? 1 : 0;
    }

  /** 1 once successful, else 0. */
  public float getReduceProgress()
    {
    return isSuccessful() ? 1 : 0;
    }

  /** Hands the stats of each task to the client state's record. */
  @Override
  public void recordChildStats()
    {
    for( HadoopSliceStats sliceStats : getTaskStats().values() )
      clientState.record( sliceStats.getID(), sliceStats );
    }
  }
