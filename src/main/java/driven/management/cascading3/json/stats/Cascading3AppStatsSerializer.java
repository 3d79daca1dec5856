package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.state.AppStats;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;

import java.io.IOException;

/**
 * Serializes AppStats as one JSON object with a header, identity, cascading stats, metrics and
 * diagnostics, in that order.
 */
public class Cascading3AppStatsSerializer extends StatsSerializer<AppStats>
{

  @Override
  public Class<AppStats> handledType()
  {
    return AppStats.class;
  }

  @Override
  public void serialize( AppStats appStats, JsonGenerator jsonGenerator,
                         SerializerProvider serializerProvider )
    throws IOException
  {
    jsonGenerator.writeStartObject();
    addStatsHeader( jsonGenerator );
    addAppStats( appStats, jsonGenerator );
    addCascadingStats( appStats, jsonGenerator );
    writeCounters( appStats, jsonGenerator );

    // getThrowableTrace is looked up by reflection, so stats types that lack the method still
    // serialize; the result is used as String[].
    String[] diagnostics = ReflectUtil
      .invokeInstanceMethodIfExists( appStats, "getThrowableTrace" );
    writeDiagnostics( diagnostics, jsonGenerator );
    jsonGenerator.writeEndObject();

  }

  /**
   * @param appStats
   * @param jsonGenerator writes out the type, id and name of the AppStats
   */
  void addAppStats( AppStats appStats, JsonGenerator jsonGenerator )
    throws IOException
  {
    jsonGenerator.writeStringField( CascadingFields.TYPE, ProcessType.app.toString() );
    jsonGenerator.writeStringField( CascadingFields.ID, appStats.getID() );
    jsonGenerator.writeStringField( CascadingFields.NAME, appStats.getName() );
  }

  /**
   * Writes the aggregated and derived metrics of the AppStats.
   *
   * @param cascadingStats
   * @param jsonGenerator
   * @throws IOException
   */
  @Override
  protected void writeCounters( CascadingStats cascadingStats, JsonGenerator jsonGenerator )
    throws IOException
  {
    // Only AppStats may come in here; the app supplies metrics it has already aggregated, where
    // other levels build theirs from the stats object.
    AppStats stats = (AppStats) cascadingStats;
    //write the raw metrics and derived metrics
    AggregateMetrics aggregated = stats.getAggregateMetrics();

    // Aliased metrics come before the raw counters, and derived metrics come last.
    aggregated.writeAliasedMetrics( jsonGenerator );
    aggregated.writeCounters( jsonGenerator );

    stats.getDerivedMetrics().write( jsonGenerator );
  }

}
