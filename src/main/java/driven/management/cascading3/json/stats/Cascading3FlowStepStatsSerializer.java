/*
 * Replaces the counter output of the step stats serializer with aliased and raw aggregate metrics,
 * followed by derived metrics computed from the FlowStepStats. All other fields come from the
 * parent class.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.stats.FlowStepStatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;

import java.io.IOException;

public class Cascading3FlowStepStatsSerializer extends FlowStepStatsSerializer
{

  @Override
  protected void writeCounters( CascadingStats cascadingStats, JsonGenerator jsonGenerator )
    throws IOException
  {
    AggregateMetrics aggregated = new AggregateMetrics( cascadingStats );
    aggregated.writeAliasedMetrics( jsonGenerator );
    aggregated.writeCounters( jsonGenerator );
    // The cast limits this override to FlowStepStats.
    DerivedMetrics derivedMetrics = new DerivedMetrics( (FlowStepStats) cascadingStats );
    derivedMetrics.write( jsonGenerator );
  }
}
