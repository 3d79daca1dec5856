/*
 * Extends the flow stats serializer so each flow's output also carries aggregate metrics, aliased
 * then raw, followed by derived metrics built from the FlowStats.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.stats.FlowStatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;

import java.io.IOException;

public class Cascading3FlowStatsSerializer extends FlowStatsSerializer
{

  @Override
  protected void addFlowStats( FlowStats flowStats, JsonGenerator jsonGenerator )
    throws IOException
  {
    super.addFlowStats( flowStats, jsonGenerator );
    // Counters follow whatever fields the parent addFlowStats has already written.
    writeCounters( flowStats, jsonGenerator );
  }

  @Override
  protected void writeCounters( CascadingStats cascadingStats, JsonGenerator jsonGenerator )
    throws IOException
  {
    AggregateMetrics aggregateMetrics = new AggregateMetrics( cascadingStats );
    aggregateMetrics.writeAliasedMetrics( jsonGenerator );
    aggregateMetrics.writeCounters( jsonGenerator );
    // The cast limits this override to FlowStats; any other CascadingStats throws
    // ClassCastException.
    DerivedMetrics derivedMetrics = new DerivedMetrics( (FlowStats) cascadingStats );
    derivedMetrics.write( jsonGenerator );
  }

}
