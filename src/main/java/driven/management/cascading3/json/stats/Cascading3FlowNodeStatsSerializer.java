/*
 * Writes FlowNodeStats as one JSON object: the stats header, the node type, id and name, the
 * shared cascading stats, then aggregate and derived metrics, and finally diagnostics. Metrics are
 * computed fresh on each call by building AggregateMetrics and DerivedMetrics from the stats
 * passed in.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;

import java.io.IOException;

public class Cascading3FlowNodeStatsSerializer extends StatsSerializer<FlowNodeStats>
{

  @Override
  public Class<FlowNodeStats> handledType()
  {
    return FlowNodeStats.class;
  }

  @Override
  public void serialize( FlowNodeStats nodeStats, JsonGenerator jsonGenerator,
                         SerializerProvider serializerProvider )
    throws IOException, JsonProcessingException
  {
    jsonGenerator.writeStartObject();
    addStatsHeader( jsonGenerator );
    jsonGenerator.writeStringField( CascadingFields.TYPE, ProcessType.node.toString() );
    jsonGenerator.writeStringField( CascadingFields.ID, nodeStats.getID() );
    jsonGenerator.writeStringField( CascadingFields.NAME,
                                    nodeStats.getName() );
    addCascadingStats( nodeStats, jsonGenerator );
    addNodeStats( nodeStats, jsonGenerator );

    // getThrowableTrace is looked up by reflection, so stats classes without it still serialize.
    // The result is taken as a String array and passed straight to writeDiagnostics.
    String[] diagnostics = ReflectUtil
      .invokeInstanceMethodIfExists( nodeStats, "getThrowableTrace" );
    writeDiagnostics( diagnostics, jsonGenerator );
    jsonGenerator.writeEndObject();
  }

  /**
   * Function to write FlowNodeStats to jsonGenerator
   * Note that the additional parts of FlowNodeStats
   * are written by writeCounters()
   *
   * @param jsonGenerator
   * @throws IOException
   */
  protected void addNodeStats( FlowNodeStats flowNodeStats, JsonGenerator jsonGenerator )
    throws IOException
  {
    // addNodeStats adds no fields of its own; all node-specific output comes from writeCounters.
    writeCounters( flowNodeStats, jsonGenerator );
  }

  /**
   * Writes the aggregated and derived metrics of the node.
   *
   * @param cascadingStats
   * @param jsonGenerator
   * @throws IOException
   */
  @Override
  protected void writeCounters( CascadingStats cascadingStats, JsonGenerator jsonGenerator )
    throws IOException
  {
    // Aliased metrics are written before the raw counters; the slice serializer uses the reverse
    // order.
    AggregateMetrics aggregated = new AggregateMetrics( cascadingStats );
    aggregated.writeAliasedMetrics( jsonGenerator );
    aggregated.writeCounters( jsonGenerator );
    // This override expects FlowNodeStats; the cast throws ClassCastException for any other
    // CascadingStats.
    DerivedMetrics derivedMetrics = new DerivedMetrics( (FlowNodeStats) cascadingStats );
    derivedMetrics.write( jsonGenerator );
  }

}
