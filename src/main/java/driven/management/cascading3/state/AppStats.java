package driven.management.cascading3.state;

import cascading.management.state.ClientState;
import cascading.stats.FlowStats;

import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;

/**
 * The app stats of a Cascading 3 run: the Cascading 2 app stats plus the counters and derived
 * metrics of the app's finished flows.
 */
public class AppStats extends driven.management.cascading2.state.AppStats
  {
  /**
   * Running totals over the app's flows that have finished so far; addFinishedFlowStats adds each
   * one.
   */
  private final AggregateMetrics aggregateMetrics = new AggregateMetrics();
  private final DerivedMetrics derivedMetrics = new DerivedMetrics();

  public AppStats( String appId, String appName, ClientState clientState )
    {
    super( appId, appName, clientState );
    }

  public AggregateMetrics getAggregateMetrics()
    {
    return aggregateMetrics;
    }

  public DerivedMetrics getDerivedMetrics()
    {
    return derivedMetrics;
    }

  /**
   * Sums the counters and derived metrics of a finished flow into those of the app.
   */
  public void addFinishedFlowStats( FlowStats flowStats )
    {
    aggregateMetrics.aggregate( new AggregateMetrics( flowStats ) );
    // The app's duration at the moment the flow finishes is passed in with the flow's derived
    // metrics.
    derivedMetrics.addWithDuration( new DerivedMetrics( flowStats ), getCurrentDuration() );
    }
  }
