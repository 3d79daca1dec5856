/*
 * Parses a JSON-lines dump into per-flow reports. Each line's value is a second JSON document held
 * as a string, so it is parsed twice. Items are sorted by type into flow info documents, tap
 * documents and the newest stats document per key. Tap documents are then indexed by id. For each
 * flow, the report is built from its status, its graph vertices and those tap documents, and one
 * line is printed per source and sink.
 */
package driven.examples;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.graph.TapMeta;
import driven.management.graph.Vertex;
import driven.management.meta.InfoFields;
import driven.management.meta.StatsFields;
import driven.management.meta.TapFields;
import driven.management.scope.FlowMeta;
import driven.management.scope.ScopeStatsMeta;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads back the documents of a plug-in run from the server replacement's file (one item a line,
 * the document in its value) and prints each flow's name, status and source and sink taps.
 * <p/>
 * usage: ReadBack received.jsonl
 */
public class ReadBack
  {
  public static void main( String[] args ) throws Exception
    {
    ObjectMapper mapper = new ObjectMapper();
    List<FlowMeta> flows = new ArrayList<FlowMeta>();
    Map<String, Map> stats = new HashMap<String, Map>(); // the latest Stats document by key
    List<Map<String, Object>> tapDocuments = new ArrayList<Map<String, Object>>();

    // Reads every line before any output, so the stats chosen for a flow are the newest in the
    // whole file, not just the newest before it.
    for( String line : Files.readAllLines( Paths.get( args[ 0 ] ), StandardCharsets.UTF_8 ) )
      {
      Map item = mapper.readValue( line, Map.class );
      Map<String, Object> value = mapper.readValue( (String) item.get( "value" ), Map.class );
      String type = (String) item.get( "type" );
      String key = (String) item.get( "key" );

      // Only info items whose scope type ends in FlowInfo become flows. A stats item replaces the
      // kept one when its last update time is equal or later, so of two with the same time the
      // later line wins.
      if( type.equals( InfoFields.TYPE_INFO ) && ( (String) item.get( "scopeType" ) ).endsWith( "FlowInfo" ) )
        flows.add( new FlowMeta( value ) );
      else if( type.equals( TapFields.TYPE_TAP ) )
        tapDocuments.add( value );
      else if( type.equals( StatsFields.TYPE_STATS ) && ( !stats.containsKey( key ) || lastUpdate( value ) >= lastUpdate( stats.get( key ) ) ) )
        stats.put( key, value );
      }

    // Builds the tap index only after every line is read, so a tap document anywhere in the file
    // can serve any flow.
    Map<String, TapMeta> taps = TapMeta.fromMapList( tapDocuments );

    for( FlowMeta flow : flows )
      {
      String id = flow.getStringAttribute( InfoFields.ID );
      Map flowStats = stats.get( id );
      // A flow with no stats document under its own id is still printed, with the status "no
      // stats".
      String status = flowStats == null ? "no stats" : new FlowMeta( flowStats ).getStringAttribute( StatsFields.STATUS );

      System.out.println( "flow " + flow.getStringAttribute( InfoFields.NAME ) + " (" + id + "): " + status );

      Map graph = (Map) flow.validate( InfoFields.GRAPH, flow.objMap.get( InfoFields.GRAPH ) );
      Map<String, Vertex> vertices = new HashMap<String, Vertex>();

      // Indexes the vertices by id so that printTaps can go from a tap's vertex to its step ids
      // and then to each step vertex's name.
      for( Vertex vertex : Vertex.fromMapList( (List<Map<String, Object>>) graph.get( InfoFields.VERTICES ) ) )
        vertices.put( vertex.getId(), vertex );

      printTaps( "source", flow.getStringListAttribute( InfoFields.SOURCES ), taps, vertices );
      printTaps( "sink", flow.getStringListAttribute( InfoFields.SINKS ), taps, vertices );
      }
    }

  /**
   * A stats document without a last update time counts as 0. It never replaces one with a positive
   * time, though it does replace another counted as 0.
   */
  private static long lastUpdate( Map stats )
    {
    return new ScopeStatsMeta( stats ).getLongAttribute( StatsFields.LAST_UPDATE_TIME, 0 );
    }

  /**
   * One line a tap: its name and fields from the tap document (or the flow's own entry when there
   * is none), and the steps of its graph vertex.
   */
  private static void printTaps( String role, List entries, Map<String, TapMeta> taps, Map<String, Vertex> vertices )
    {
    for( Object entry : entries )
      {
      String id = (String) ( (Map) entry ).get( InfoFields.ID );
      // The flow's own source or sink entry stands in as the tap when no tap document has the same
      // id.
      TapMeta tap = taps.containsKey( id ) ? taps.get( id ) : new TapMeta( (Map<String, Object>) entry );
      List<String> steps = new ArrayList<String>();

      for( String stepId : vertices.get( id ).getStepIds() )
        steps.add( vertices.get( stepId ).getName() );

      // Sources are printed with their source fields and sinks with their sink fields.
      String fields = role.equals( "source" ) ? TapFields.SOURCE_FIELDS : TapFields.SINK_FIELDS;

      System.out.println( "  " + role + " " + tap.getName() + " " + tap.getFieldsRefsList( fields ) + " in steps " + steps );
      }
    }
  }
