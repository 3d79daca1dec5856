/*
 * Serializes AppStats to a single JSON object and builds the aggregated DiagnosticStats behind its
 * platform figures. serialize writes, in order, the stats header, the app's type, ID and name, the
 * Cascading stats, the platform stats and finally the diagnostics built from a reflectively
 * fetched throwable trace. The platform stats come from makeDiagnosticStats, which sums the
 * currently active flows, optional extra stats and the finished flows into a fresh instance.
 */
package driven.management.cascading2.json.stats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading2.state.AppStats;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;

import java.io.IOException;

public class Cascading2AppStatsSerializer extends StatsSerializer<AppStats>
  {
  @Override
  public Class<AppStats> handledType()
    {
    return AppStats.class;
    }

  /**
   * A new DiagnosticStats is built on each call, so repeated serializations never add into the
   * same totals. The duration is set from the app rather than summed, because addInto leaves
   * collectiveDuration alone. Effective parallelism is therefore the summed slice run time of all
   * included flows divided by the app's running time.
   */
  public static DiagnosticStats makeDiagnosticStats( AppStats appStats, DiagnosticStats croppedStats )
    {
    DiagnosticStats activeStats = new DiagnosticStats();

    activeStats.setCollectiveDuration( appStats.getCurrentDuration() ); // the current running duration

    // include all the flows that are running at this point in the collection
    for( DiagnosticStats diagnosticStats : Cascading2FlowStatsSerializer.getAllActiveFlowStats() )
      activeStats.addInto( diagnosticStats );

    // include the given stats, if any
    if( croppedStats != null )
      activeStats.addInto( croppedStats );

    // include the stats of finished flows, if any
    if( appStats.getFinishedFlowStats() != null )
      activeStats.addInto( appStats.getFinishedFlowStats() );

    return activeStats;
    }

  @Override
  public void serialize( AppStats appStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException
    {
    jsonGenerator.writeStartObject();

    addStatsHeader( jsonGenerator );
    addAppStats( appStats, jsonGenerator );
    addCascadingStats( appStats, jsonGenerator );
    addPlatformStats( appStats, jsonGenerator );

    String[] throwableTrace = (String[]) ReflectUtil.invokeInstanceMethodIfExists( appStats, "getThrowableTrace" );

    writeDiagnostics( throwableTrace, jsonGenerator );

    jsonGenerator.writeEndObject();
    }

  private void addPlatformStats( AppStats appStats, JsonGenerator jsonGenerator ) throws IOException
    {
    DiagnosticStats diagnosticStats = makeDiagnosticStats( appStats, null );

    diagnosticStats.finalizeAndWriteToJson( jsonGenerator, true );
    }

  void addAppStats( AppStats appStats, JsonGenerator jsonGenerator ) throws IOException
    {
    jsonGenerator.writeStringField( CascadingFields.TYPE, ProcessType.app.toString() );
    jsonGenerator.writeStringField( CascadingFields.ID, appStats.getID() );
    jsonGenerator.writeStringField( CascadingFields.NAME, appStats.getName() );
    }
  }
