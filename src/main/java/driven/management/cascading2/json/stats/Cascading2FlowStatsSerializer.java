package driven.management.cascading2.json.stats;

import cascading.stats.FlowStats;

import driven.management.cascading.json.stats.FlowStatsSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flow stats serializer for Cascading 2. It also holds, for every serializer and the client state,
 * the diagnostic stats of running flows that platform subclasses put when they write a flow; a
 * flow is dropped once it is reported finished.
 */
public class Cascading2FlowStatsSerializer extends FlowStatsSerializer
  {
  /**
   * Written while flows are serialized and read by the app stats on other threads.
   */
  protected static final Map<FlowStats, DiagnosticStats> activeFlowStatsCache = new ConcurrentHashMap<FlowStats, DiagnosticStats>();

  /**
   * The stats last cached for the flow, or null when none were.
   */
  public static DiagnosticStats getActiveFlowStats( FlowStats flowStats )
    {
    // Null when the flow is not cached. The argument must not be null, since a ConcurrentHashMap
    // rejects null keys.
    return activeFlowStatsCache.get( flowStats );
    }

  public static void notifyFlowFinished( FlowStats flowStats )
    {
    // Removing a flow that was never cached does nothing.
    activeFlowStatsCache.remove( flowStats );
    }

  /**
   * A copy of the cached stats of all running flows.
   */
  public static Collection<DiagnosticStats> getAllActiveFlowStats()
    {
    // A snapshot, so callers can iterate while other threads put and remove flows.
    return new ArrayList<DiagnosticStats>( activeFlowStatsCache.values() );
    }
  }
