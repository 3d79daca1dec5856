/*
 * Builds a one-pipe local copy flow between two file taps, writes it to JSON, reads it into a
 * FlowMeta in setUp, and keeps the step and the FlowMeta in fields for the tests. The first test
 * joins the document's tap list with its graph vertices by tap id and checks each edge tap's kind,
 * name, fields and step ids. The second test edits raw vertex and tap maps to check how step ids
 * merge and how a tap with children finds its fields.
 */
package driven.management.scope;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.flow.local.LocalFlow;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.operation.BaseOperation;
import cascading.pipe.Each;
import cascading.pipe.Pipe;
import cascading.scheme.Scheme;
import cascading.tap.Tap;
import cascading.tap.local.FileTap;
import cascading.tuple.Fields;

import driven.management.cascading3.info.Cascading3InfoFactory;
import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.graph.TapMeta;
import driven.management.graph.Vertex;
import driven.management.meta.InfoFields;
import driven.management.meta.TapFields;
import driven.management.protocol.ProtocolConfigProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A flow document written by the plug-in's 3.x serialization, read back through FlowMeta, Vertex
 * and TapMeta.
 */
public class FlowReadBackTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Declares "line" as its only field and has no logic of its own; it just gives the Each pipe a
   * function to record.
   */
  static class Upper extends BaseOperation
    {
    Upper()
      {
      super( new Fields( "line" ) );
      }
    }

  FlowStep step;
  FlowMeta flow;

  @Before
  public void setUp() throws Exception
    {
    // The same "line" fields serve as source and sink fields, so both taps report [line].
    Scheme scheme = new Scheme( new Fields( "line" ), new Fields( "line" ) );
    Pipe pipe = new Each( new Pipe( "copy" ), new Fields( "line" ), new Upper(), new Fields( "line" ) );
    Tap source = new FileTap( scheme, new File( folder.getRoot(), "in.txt" ).getPath() );
    Tap sink = new FileTap( scheme, new File( folder.getRoot(), "out" ).getPath() );

    // Sources and sinks are keyed by "copy", the pipe's name; a process.FlowStepGraph gives the
    // 3.x shape, and the client state is null.
    Flow written = new LocalFlow( new HashMap<Object, Object>(), "copy", Collections.singletonMap( "copy", source ),
      Collections.singletonMap( "copy", sink ), new FlowStepGraph(), null, pipe );
    // This step's ID is the one every tap vertex is expected to carry.
    step = new BaseFlowStep( written, "copy-step", null );

    File file = folder.newFile( "flow.json" );
    Cascading3JsonSerialization serialization = new Cascading3JsonSerialization( new ProtocolConfigProvider(), false );
    serialization.write( new Cascading3InfoFactory().createFlowInfo( written ), file );
    // FlowMeta wraps the map read from the file, so the tests see the written document rather than
    // the live flow.
    flow = new FlowMeta( serialization.read( file ) );
    }

  @Test
  public void flowDocumentReadsBackThroughMetaAndGraph()
    {
    assertEquals( "copy", flow.getStringAttribute( InfoFields.NAME ) );

    List<Map<String, Object>> taps = new ArrayList<Map<String, Object>>();
    // The raw List cast lets the tap maps returned here join one list with the sinks.
    taps.addAll( (List) flow.getStringListAttribute( InfoFields.SOURCES ) );
    taps.addAll( (List) flow.getStringListAttribute( InfoFields.SINKS ) );
    // Indexes the taps by id so each vertex can find its tap.
    Map<String, TapMeta> tapById = TapMeta.fromMapList( taps );

    Map graph = (Map) flow.validate( InfoFields.GRAPH, flow.objMap.get( InfoFields.GRAPH ) );
    List<String> edgeTaps = new ArrayList<String>();

    for( Vertex vertex : Vertex.fromMapList( (List<Map<String, Object>>) graph.get( InfoFields.VERTICES ) ) )
      {
      // Only edge-tap vertices are kept; pipe vertices are skipped.
      if( vertex.isEdgeTap() )
        {
        TapMeta tap = tapById.get( vertex.getId() );
        // A source tap is read by its source fields, a sink by its sink fields.
        String fields = tap.isSource() ? TapFields.SOURCE_FIELDS : TapFields.SINK_FIELDS;
        edgeTaps.add( ( tap.isSource() ? "source " : "sink " ) + tap.getName() + " " + tap.getFieldsRefsList( fields ) + " " + vertex.getStepIds() );
        }
      }

    List<String> stepIds = Collections.singletonList( step.getID() );
    // Both taps are named "copy" after their map key; the source must come before the sink in
    // vertex order.
    assertEquals( Arrays.asList( "source copy [line] " + stepIds, "sink copy [line] " + stepIds ), edgeTaps );
    }

  @Test
  public void graphRules()
    {
    // The single source tap's map, whose id locates its vertex below.
    Map<String, Object> tap = (Map<String, Object>) ( (List) flow.getStringListAttribute( InfoFields.SOURCES ) ).get( 0 );
    Map<String, Object> vertex = null;

    for( Map<String, Object> map : (List<Map<String, Object>>) ( (Map) flow.objMap.get( InfoFields.GRAPH ) ).get( InfoFields.VERTICES ) )
      {
      if( tap.get( InfoFields.ID ).equals( Vertex.getId( map ) ) )
        vertex = map;
      }

    // step ids merge sorted and without duplicates into those the vertex carries
    Vertex.addStepIds( vertex, Arrays.asList( step.getID(), "0" ) );
    // Traced: the vertex held [step id]; adding [step id, "0"] drops the duplicate and sorts "0"
    // first.
    assertEquals( Arrays.asList( "0", step.getID() ), Vertex.getStepIds( vertex ) );

    // a tap without a scheme of its own takes its first child's, or has no fields
    Map<String, Object> parent = new HashMap<String, Object>();
    parent.put( TapFields.CHILDREN, Arrays.asList( tap ) );
    // The parent has only a child, so it takes the child's [line].
    assertEquals( Arrays.asList( "line" ), new TapMeta( parent ).getFieldsRefsList( TapFields.SINK_FIELDS ) );

    parent.put( TapFields.CHILDREN, Collections.emptyList() );
    // With no children the result is null, not an empty list.
    assertNull( new TapMeta( parent ).getFieldsRefsList( TapFields.SINK_FIELDS ) );
    }
  }
