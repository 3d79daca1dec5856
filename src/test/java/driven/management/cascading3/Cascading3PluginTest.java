/*
 * Drives the plug-in through the lifecycle a 3.x host would use, with a local monitoring server
 * that writes each item it receives as one JSON line into a temporary file. setUp stores
 * properties through the two configure calls, creates the document service and client state by the
 * class names those calls put under the 3.x keys, and starts them. The document service is started
 * and handed to the client state before the client state starts. The tests push flow, step, node
 * and slice records through the client state. Each test ends with doStopService, so buffered items
 * reach the server before readItems parses the file.
 */
package driven.management.cascading3;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.SliceCounters;
import cascading.flow.local.LocalFlow;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.management.state.ClientState;
import cascading.operation.BaseOperation;
import cascading.pipe.Each;
import cascading.pipe.Pipe;
import cascading.scheme.Scheme;
import cascading.stats.CascadingStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.tap.Tap;
import cascading.tap.local.FileTap;
import cascading.tuple.Fields;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.cascading3.state.DrivenClientState;
import driven.management.rest.DrivenDocumentService;
import driven.stubs.server.MonitoringServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in started as a 3.x-shaped host starts it, sending to the server replacement.
 */
public class Cascading3PluginTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Minimal operation that declares the single output field "line", so the Each pipe in newFlow
   * has an operation; the tests only fire flow events and never run the flow.
   */
  static class Upper extends BaseOperation
    {
    Upper()
      {
      super( new Fields( "line" ) );
      }
    }

  /**
   * Parses each received line, and again the JSON string some items carry in their "value" field.
   */
  final ObjectMapper mapper = new ObjectMapper();
  /**
   * One property map is shared by both configure calls, both services and every LocalFlow built by
   * newFlow.
   */
  final Map<Object, Object> properties = new HashMap<Object, Object>();

  /**
   * The server appends one JSON object per line here, which is the shape readItems expects.
   */
  File received;
  MonitoringServer server;
  DrivenDocumentService documentService;
  ClientState clientState;

  @Before
  public void setUp() throws Exception
    {
    received = folder.newFile( "received.json" );
    // Port 0 lets the server bind any free port; getPort then gives the real one to the service
    // URL below.
    server = new MonitoringServer( 0, received, null, null );
    server.start();

    // A random id with the dashes removed, so each run reports as a fresh app.
    properties.put( "cascading.app.id", UUID.randomUUID().toString().replace( "-", "" ) );
    properties.put( "cascading.app.name", "c3-test" );
    // configure stores the class names under the cascading3 keys that the two Class.forName calls
    // below read back.
    DrivenDocumentService.configure( properties, "http://127.0.0.1:" + server.getPort() );
    DrivenClientState.configure( properties );

    // as the host does: both by the class names under the 3.x keys
    documentService = (DrivenDocumentService) Class.forName( (String) properties.get( "cascading3.management.document.service.classname" ) ).newInstance();
    clientState = (ClientState) Class.forName( (String) properties.get( "cascading3.management.state.service.classname" ) ).newInstance();

    // Properties go in before either startService, and the client state gets its document service
    // before it starts, as the host orders these calls.
    documentService.setProperties( properties );
    documentService.startService();
    clientState.setDocumentService( documentService );
    clientState.setProperties( properties );
    clientState.startService();
    }

  @After
  public void tearDown() throws Exception
    {
    server.stop();
    }

  @Test
  public void flowRunToSuccessReachesServer() throws Exception
    {
    // The app state lives in statics, so without this reset a flow recorded by an earlier test
    // would also count toward this app, and the countFlows of 1 would not hold.
    resetClientStateStatics();

    Flow flow = newFlow();
    BaseFlowStep step = new BaseFlowStep( flow, "step", clientState );
    FlowNode node = new FlowNode( step, "node", clientState );
    FlowSliceStats slice = new FlowSliceStats( "slice-1", HadoopSliceStats.Kind.MAPPER, node.getFlowNodeStats(), clientState );
    // Ordered from flow down to slice: each status is applied parent first, and success is applied
    // in reverse.
    CascadingStats[] stats = {flow.getFlowStats(), step.getFlowStepStats(), node.getFlowNodeStats(), slice};

    // The flow is recorded while all stats are still unmarked, before any status moves to pending.
    clientState.recordFlow( flow );

    for( CascadingStats stat : stats )
      stat.markPending();

    flow.fireOnStarting();

    for( CascadingStats stat : stats )
      stat.markStarted();

    clientState.recordFlowStep( step );
    clientState.recordFlowNode( node );

    for( CascadingStats stat : stats )
      stat.markSubmitted();

    for( CascadingStats stat : stats )
      stat.markRunning();

    // The count set on the flow stats is expected to surface as the app's tuplesRead of 10.
    flow.getFlowStats().setCounterValue( SliceCounters.class.getName(), "Tuples_Read", 10 );

    // Finishes the children before their parents: slice, node, step, then flow.
    for( int i = stats.length - 1; i >= 0; i-- )
      stats[ i ].markSuccessful();

    flow.fireOnCompleted();

    // what the shutdown hooks run: the client state's end processing, then the final flush
    DrivenClientState.processJVMExit( null );
    // Runs after the end processing, so the app's final status is among the items flushed to the
    // server.
    documentService.doStopService();

    List<String> scopeTypes = new ArrayList<String>();
    Map<String, Object> app = null;

    for( Map<String, Object> item : readItems() )
      {
      scopeTypes.add( (String) item.get( "scopeType" ) );

      // The AppStats item carries its stats as a JSON string, so it is parsed a second time into a
      // map.
      if( "driven.management.cascading3.state.AppStats".equals( item.get( "scopeType" ) ) )
        app = mapper.readValue( (String) item.get( "value" ), Map.class );
      }

    // Info items are named with the prefix "driven.management.", for example
    // "driven.management.cascading.info.AppInfo".
    for( String type : new String[]{"cascading.info.AppInfo", "cascading3.info.Cascading3FlowInfo", "cascading3.info.Cascading3FlowStepInfo",
                                     "cascading3.info.Cascading3FlowNodeInfo", "cascading.info.FlowSliceInfo"} )
      assertTrue( type, scopeTypes.contains( "driven.management." + type ) );

    // Stats items carry the runtime class name of the stats object, not a fixed name.
    for( Class type : new Class[]{flow.getFlowStats().getClass(), step.getFlowStepStats().getClass(), node.getFlowNodeStats().getClass(), FlowSliceStats.class} )
      assertTrue( type.getName(), scopeTypes.contains( type.getName() ) );

    assertEquals( "SUCCESSFUL", app.get( "status" ) );
    assertEquals( 1, app.get( "countFlows" ) );
    assertEquals( 10, app.get( "tuplesRead" ) );
    }

  /**
   * Recording a stats object that the serializer cannot write must still send something, namely an
   * error message item in place of the stats.
   */
  @Test
  public void unserializableValueReachesServerAsErrorMessage() throws Exception
    {
    Flow flow = newFlow();
    FlowNode node = new FlowNode( new BaseFlowStep( flow, "step", clientState ), "node", clientState );
    // a slice without a kind cannot be written
    FlowSliceStats slice = new FlowSliceStats( "slice-without-kind", null, node.getFlowNodeStats(), clientState );

    // Only this record is expected to send anything; creating the step, node and slice above sends
    // no item, so exactly one item arrives.
    clientState.recordStats( slice );
    documentService.doStopService();

    List<Map<String, Object>> items = readItems();

    assertEquals( 1, items.size() );
    assertEquals( "DrivenPluginErrorMessage", items.get( 0 ).get( "type" ) );

    Map error = mapper.readValue( (String) items.get( 0 ).get( "value" ), Map.class );

    // The error names the stats by its id and by its class, so the failing object can be found on
    // the server side.
    assertEquals( "slice-without-kind", error.get( "key" ) );
    assertEquals( FlowSliceStats.class.getName(), error.get( "objectName" ) );
    }

  /**
   * Builds a one-pipe local flow between two file taps in the temporary folder; neither file has
   * to exist, because the flow is never run.
   */
  private Flow newFlow()
    {
    Scheme scheme = new Scheme( new Fields( "line" ), new Fields( "line" ) );
    Pipe pipe = new Each( new Pipe( "copy" ), new Fields( "line" ), new Upper(), new Fields( "line" ) );
    Tap source = new FileTap( scheme, new File( folder.getRoot(), "in.txt" ).getPath() );
    Tap sink = new FileTap( scheme, new File( folder.getRoot(), "out" ).getPath() );

    // An empty step graph is passed; the test builds its step and node by hand and records them
    // itself.
    return new LocalFlow( properties, "copy", Collections.singletonMap( "copy", source ), Collections.singletonMap( "copy", sink ), new FlowStepGraph(), clientState, pipe );
    }

  /**
   * Parses every line of the received file as one item map, in the order the server wrote them.
   */
  private List<Map<String, Object>> readItems() throws Exception
    {
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    for( String line : Files.readAllLines( received.toPath() ) )
      items.add( mapper.readValue( line, Map.class ) );

    return items;
    }

  /**
   * The client states keep the app's state in statics, one app per JVM; starts a fresh one.
   */
  private static void resetClientStateStatics() throws Exception
    {
    // getDeclaredField sees only fields declared on this exact class, so every name below must be
    // declared there.
    Class<?> type = driven.management.cascading2.state.DrivenClientState.class;

    for( String name : new String[]{"apps", "activeChildren", "stepSliceInfoIncomplete", "flowsWithBoundListeners"} )
      {
      Field field = type.getDeclaredField( name );
      field.setAccessible( true );
      Object value = field.get( null );

      // Each of the four fields holds either a map or a collection; both are emptied in place
      // instead of being replaced.
      if( value instanceof Map )
        ( (Map) value ).clear();
      else
        ( (Collection) value ).clear();
      }

    // Clears every start, end and failure flag.
    for( String name : new String[]{"flowsListenersAdded", "cascadingEndProcessed", "cascadingStartProcessed", "isFailAppOnFlowFailure", "isFailAppOnFlowPending", "hasFailedFlow"} )
      set( type, name, false );

    set( type, "mostRecentStatsStart", 0L );
    set( type, "mostRecentStatsFinished", 0L );
    set( type, "mostRecentFlowStatus", CascadingStats.Status.PENDING );
    set( type, "mostRecentNonStoppedFinishedStatus", CascadingStats.Status.PENDING );
    set( type, "enableNodeRecording", true );
    }

  /**
   * Passing null as the target works only because every field set here is static.
   */
  private static void set( Class<?> type, String name, Object value ) throws Exception
    {
    Field field = type.getDeclaredField( name );
    field.setAccessible( true );
    field.set( null, value );
    }
  }
