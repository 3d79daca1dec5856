/*
 * Tests the 2.x plug-in through a mix of direct and isolated cases. Cases that touch the static
 * state call Host methods through inFreshClasses. It loads driven.* and cascading.* classes anew
 * in a child-first URLClassLoader and invokes the named public static method by reflection.
 * Arguments and results are java.* types, which the loader delegates to the parent, so both sides
 * can use them. The end-to-end case starts a MonitoringServer, runs a Hadoop flow through its
 * states in fresh classes, then parses each received line to check the document kinds, node ids,
 * slice parents and final app status. Two cases run in the test's own classes.
 */
package driven.management.cascading2;

import cascading.flow.Flow;
import cascading.flow.hadoop.HadoopFlow;
import cascading.flow.hadoop.HadoopFlowStep;
import cascading.flow.planner.FlowStepGraph;
import cascading.management.DocumentService;
import cascading.management.state.ClientState;
import cascading.operation.BaseOperation;
import cascading.pipe.Each;
import cascading.pipe.Pipe;
import cascading.scheme.Scheme;
import cascading.stats.CascadingStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;
import cascading.tap.hadoop.Hfs;
import cascading.tuple.Fields;
import cascading.util.ShutdownUtil;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading2.json.Cascading2JsonSerialization;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.cascading2.state.AppStats;
import driven.management.cascading2.state.DrivenClientState;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.rest.DrivenDocumentService;
import driven.stubs.server.MonitoringServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in for the 2.x-shaped host. DrivenClientState and DrivenDocumentService keep their
 * state in statics, and the final app status is decided once per JVM, so each case runs the
 * host's part (Host below) in a fresh copy of the plug-in's and the stand-in's classes.
 */
public class Cascading2PluginTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  final ObjectMapper mapper = new ObjectMapper();

  @Test
  public void aHadoopFlowReachesTheServerAsDocumentsAndTheAppEndsSuccessful() throws Exception
    {
    // The server appends each item it receives to this file as one JSON line.
    File received = folder.newFile( "received.json" );
    File input = folder.newFile( "input.txt" );
    Files.write( input.toPath(), "a line\n".getBytes( "UTF-8" ) );

    MonitoringServer server = new MonitoringServer( 0, received, null, null );
    server.start();

    try
      {
      // The Host method takes three strings: the server URL, the input path, and an output path
      // that is not created here.
      inFreshClasses( "runHadoopFlow", "http://127.0.0.1:" + server.getPort(), input.getPath(), new File( folder.getRoot(), "output" ).getPath() );
      }
    finally
      {
      server.stop();
      }

    Set<String> documents = new HashSet<String>();
    Map<String, String> nodeIDs = new HashMap<String, String>();
    List<String> sliceParents = new ArrayList<String>();
    String appStatus = null;

    for( String line : Files.readAllLines( received.toPath() ) )
      {
      Map item = mapper.readValue( line, Map.class );
      // The item's value is itself a JSON string, so it is parsed a second time.
      Map value = mapper.readValue( (String) item.get( "value" ), Map.class );
      // Builds a key such as "Info:node" from the item type and the value's type; a value without
      // a type gives, for example, "Info:".
      String type = item.get( "type" ) + ":" + ( value.containsKey( "type" ) ? value.get( "type" ) : "" );
      documents.add( type );

      if( type.equals( "Info:node" ) )
        nodeIDs.put( (String) value.get( "kind" ), (String) value.get( "id" ) );

      if( type.equals( "Info:slice" ) )
        {
        for( Object parent : (List) value.get( "parents" ) )
          sliceParents.add( ( (Map) parent ).get( "type" ) + ":" + ( (Map) parent ).get( "id" ) );
        }

      if( type.equals( "Stats:app" ) )
        appStatus = (String) value.get( "status" );
      }

    assertTrue( documents.toString(), documents.containsAll( Arrays.asList( "Info:app", "Info:flow", "tap:tap", "Info:step", "Info:node", "Info:slice", "Stats:flow", "Stats:step", "Stats:slice", "Stats:app" ) ) );
    // Exactly one mapper node and one reducer node must be described, even though only a mapper
    // slice exists.
    assertEquals( new HashSet<String>( Arrays.asList( "MAPPER", "REDUCER" ) ), nodeIDs.keySet() );
    // the mapper slice names the mapper node as its parent
    assertTrue( sliceParents.toString(), sliceParents.contains( "node:" + nodeIDs.get( "MAPPER" ) ) );
    assertEquals( "SUCCESSFUL", appStatus );
    }

  @Test
  public void theAppStatusFollowsTheFlowsUnderFailOnFlowAndFailOnPending() throws Exception
    {
    // Each call runs in fresh classes, so the final status, decided once per JVM, is decided anew
    // for each list of flow ends.
    assertEquals( "FAILED", inFreshClasses( "finalAppStatus", properties( null, null ), new String[]{"FAILED"} ) );
    assertEquals( "STOPPED", inFreshClasses( "finalAppStatus", properties( null, null ), new String[]{"STOPPED"} ) );

    // a later successful flow hides an earlier failure unless failonflow is set
    assertEquals( "SUCCESSFUL", inFreshClasses( "finalAppStatus", properties( null, null ), new String[]{"FAILED", "SUCCESSFUL"} ) );
    assertEquals( "FAILED", inFreshClasses( "finalAppStatus", properties( "true", null ), new String[]{"FAILED", "SUCCESSFUL"} ) );

    // a flow still pending at the end fails the app only when failonpending is set
    assertEquals( "SUCCESSFUL", inFreshClasses( "finalAppStatus", properties( null, null ), new String[]{"PENDING"} ) );
    assertEquals( "FAILED", inFreshClasses( "finalAppStatus", properties( null, "true" ), new String[]{"PENDING"} ) );
    }

  @Test
  public void aStepRecordedBeforeItsSlicesExistGetsThemFromLaterStepStats() throws Exception
    {
    List<List<String>> sliceIDs = (List<List<String>>) inFreshClasses( "slicesOfAStepRecordedEarly" );

    // The first list holds the ids recorded with the step itself and the second all ids after the
    // slice appears; one task must produce exactly one slice id.
    assertEquals( Collections.emptyList(), sliceIDs.get( 0 ) );
    assertEquals( Collections.singletonList( "task_0001_m_000000" ), sliceIDs.get( 1 ) );
    }

  @Test
  public void aPendingStepWithAStartedSliceIsSentRunningFromThatSlicesStart() throws Exception
    {
    // This case runs in the test's own classes; the null client state means nothing is recorded.
    HadoopFlowStep step = new HadoopFlowStep( Host.newFlow( properties( null, null ), null, "input", "output" ), "copy-step", null );
    HadoopSliceStats started = new HadoopSliceStats( "task_0001_m_000000", HadoopSliceStats.Kind.MAPPER, (HadoopStepStats) step.getFlowStepStats(), null );
    new HadoopSliceStats( "task_0001_m_000001", HadoopSliceStats.Kind.MAPPER, (HadoopStepStats) step.getFlowStepStats(), null );

    // The step stays pending and only the first slice is started, which is the combination under
    // test.
    step.getFlowStepStats().markPending();
    started.markStarted(); // the second slice has not started

    ProtocolConfigProvider provider = new ProtocolConfigProvider();
    // An empty config map is enough for the serializer here.
    provider.set( new ProtocolConfig( new HashMap<String, String>() ) );
    Map document = mapper.readValue( new Cascading2JsonSerialization( provider, false ).write( step.getFlowStepStats() ), Map.class );

    assertEquals( "RUNNING", document.get( "status" ) );
    // The run time sent for the step is the started slice's start time, not a value taken from the
    // pending step.
    assertEquals( started.getStartTime(), ( (Number) document.get( "runTime" ) ).longValue() );
    }

  @Test
  public void eachAppKeepsItsOwnFinishedFlowStats()
    {
    AppStats first = new AppStats( "app-1", "first", null );
    AppStats second = new AppStats( "app-2", "second", null );

    first.putFinishedFlowStats( new DiagnosticStats() );

    // Filling the first app's finished flow stats must leave the second's null, so the value is
    // held per instance.
    assertNull( second.getFinishedFlowStats() );
    }

  @Test
  public void theShutdownWaitsForARunningFlowAndTakesItsEnd() throws Exception
    {
    // The hook must wait for the running flow and report how it ended, not the state it had when
    // the hook started.
    assertEquals( "FAILED", inFreshClasses( "statusWhenAFlowFailsDuringTheShutdownWait" ) );
    }

  static Map<Object, Object> properties( String failOnFlow, String failOnPending )
    {
    // Only the app name is set unless a flag is given; a null flag leaves its key absent rather
    // than setting it to "false".
    Map<Object, Object> properties = new HashMap<Object, Object>();
    properties.put( "cascading.app.name", "copy-app" );

    if( failOnFlow != null )
      properties.put( DrivenClientState.CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS, failOnFlow );

    if( failOnPending != null )
      properties.put( DrivenClientState.CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING, failOnPending );

    return properties;
    }

  /**
   * Calls the static Host method of that name with driven.* and cascading.* classes loaded anew, so
   * no case sees the static state another left.
   */
  static Object inFreshClasses( String methodName, Object... arguments ) throws Exception
    {
    // The code sources of the plug-in, of cascading, and of the test classes, so that Host and
    // everything it touches can be defined by this loader.
    URL[] urls = {location( DrivenClientState.class ), location( ClientState.class ), location( Host.class )};

    // left open: the hooks these classes register with ShutdownUtil still load classes at exit
    URLClassLoader loader = new URLClassLoader( urls, Cascading2PluginTest.class.getClassLoader() )
      {
      @Override
      protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException
        {
        // Every other name, java.* and junit included, goes to the parent as usual, and those
        // types are shared with the test.
        if( !name.startsWith( "driven." ) && !name.startsWith( "cascading." ) )
          return super.loadClass( name, resolve );

        // The same lock that ClassLoader.loadClass uses, so concurrent loads of one name define it
        // only once.
        synchronized( getClassLoadingLock( name ) )
          {
          Class<?> loaded = findLoadedClass( name );

          try
            {
            // Child-first lookup: a class already defined by this loader is reused, otherwise it
            // is defined from these URLs before the parent is asked.
            return loaded != null ? loaded : findClass( name );
            }
          catch( ClassNotFoundException exception )
            {
            return super.loadClass( name, resolve ); // e.g. the relocated libraries
            }
          }
        }
      };

    // getMethods lists only public methods and the first name match is invoked, so the Host
    // methods called here must be public and not overloaded.
    for( Method method : loader.loadClass( Host.class.getName() ).getMethods() )
      {
      if( method.getName().equals( methodName ) )
        return method.invoke( null, arguments );
      }

    throw new NoSuchMethodException( methodName );
    }

  static URL location( Class type )
    {
    // The jar or class folder each class came from.
    return type.getProtectionDomain().getCodeSource().getLocation();
    }

  /**
   * The host's part, run in fresh classes: it joins the plug-in's classes as the host does and
   * moves a small Hadoop-mode flow through its states.
   */
  public static class Host
    {
    static class Upper extends BaseOperation
      {
      Upper()
        {
        super( new Fields( "line" ) );
        }
      }

    /**
     * Package-private because it is shared as a helper and never looked up by inFreshClasses.
     */
    static HadoopFlow newFlow( Map<Object, Object> properties, ClientState clientState, String input, String output )
      {
      Scheme scheme = new Scheme( new Fields( "line" ), new Fields( "line" ) );
      Pipe pipe = new Each( new Pipe( "copy" ), new Fields( "line" ), new Upper(), new Fields( "line" ) );

      return new HadoopFlow( properties, "copy", Collections.singletonMap( "copy", new Hfs( scheme, input ) ), Collections.singletonMap( "copy", new Hfs( scheme, output ) ), new FlowStepGraph(), clientState, pipe );
      }

    public static void runHadoopFlow( String hosts, String input, String output ) throws Exception
      {
      Map<Object, Object> properties = properties( null, null );
      // The document service's settings, then the client state's, go into the same properties, as
      // in the host's setup.
      DrivenDocumentService.configure( properties, hosts );
      DrivenClientState.configure( properties );

      // The document service is created from the class name that configure stored, and it is
      // started before the client state receives it.
      DocumentService documentService = (DocumentService) Class.forName( (String) properties.get( "cascading.management.document.service.classname" ) ).newInstance();
      documentService.setProperties( properties );
      documentService.startService();

      ClientState clientState = (ClientState) Class.forName( (String) properties.get( "cascading.management.state.service.classname" ) ).newInstance();
      clientState.setDocumentService( documentService );
      clientState.setProperties( properties );
      clientState.startService();

      Flow flow = newFlow( properties, clientState, input, output );
      HadoopFlowStep step = new HadoopFlowStep( flow, "copy-step", clientState );
      HadoopSliceStats slice = new HadoopSliceStats( "task_0001_m_000000", HadoopSliceStats.Kind.MAPPER, (HadoopStepStats) step.getFlowStepStats(), clientState );
      // Listed parent-first: flow, step, slice.
      List<CascadingStats> stats = Arrays.<CascadingStats>asList( flow.getFlowStats(), step.getFlowStepStats(), slice );

      // The flow is recorded before any state change, so its later transitions reach the client
      // state.
      clientState.recordFlow( flow );

      for( CascadingStats each : stats )
        each.markPending();

      // Fired between pending and started, where a flow fires it in a run.
      flow.fireOnStarting();

      for( CascadingStats each : stats )
        each.markStarted();

      // The step is recorded only once every stats object has started.
      clientState.recordFlowStep( step );

      for( CascadingStats each : stats )
        {
        each.markSubmitted();
        each.markRunning();
        }

      // Gives the slice a counter, so the slice stats carry a value.
      slice.setCounterValue( "cascading.flow.SliceCounters", "Tuples_Read", 1 );

      // Walked in reverse so the slice succeeds first, then the step, then the flow: children end
      // before their parents.
      for( int i = stats.size() - 1; i >= 0; i-- )
        stats.get( i ).markSuccessful();

      flow.fireOnCompleted();

      // what the shutdown hooks do, in their order: the final app status, then the final flush
      DrivenClientState.processJVMExit( null );
      ( (DrivenDocumentService) documentService ).doStopService();
      }

    /**
     * Flows end one after another as named (SUCCESSFUL, FAILED, STOPPED, or PENDING for one that
     * never starts); returns the app status the client state's end processing sets.
     */
    public static String finalAppStatus( Map<Object, Object> properties, String[] flowEnds )
      {
      // No document service is set, so only the client state's status logic is exercised.
      ClientState clientState = new DrivenClientState();
      clientState.setProperties( properties );

      for( String end : flowEnds )
        {
        Flow flow = newFlow( properties, clientState, "input", "output" );
        clientState.recordFlow( flow );
        flow.getFlowStats().markPending();

        // A pending flow is recorded and marked pending but never started.
        if( end.equals( "PENDING" ) )
          continue;

        flow.fireOnStarting();
        flow.getFlowStats().markStartedThenRunning();

        if( end.equals( "FAILED" ) )
          {
          RuntimeException failure = new RuntimeException( "failed" );
          // The failure is marked on the stats before the listeners hear of it; no completion is
          // fired in this branch.
          flow.getFlowStats().markFailed( failure );
          flow.fireOnThrowable( failure );
          }
        else if( end.equals( "STOPPED" ) )
          {
          // A stop marks the stats, then fires stopping, then completing.
          flow.getFlowStats().markStopped();
          flow.fireOnStopping();
          flow.fireOnCompleted();
          }
        else
          {
          flow.getFlowStats().markSuccessful();
          flow.fireOnCompleted();
          }
        }

      DrivenClientState.processJVMExit( null );

      // Only the first app stats is read, which is the one app these flows belong to.
      return DrivenClientState.getFirstAppStats().getStatus().name();
      }

    /** A flow runs when the JVM exits and fails during the client state's shutdown wait. */
    public static String statusWhenAFlowFailsDuringTheShutdownWait() throws Exception
      {
      ClientState clientState = new DrivenClientState();
      clientState.setProperties( properties( null, null ) );

      final Flow flow = newFlow( properties( null, null ), clientState, "input", "output" );
      clientState.recordFlow( flow );
      flow.getFlowStats().markPending();
      flow.fireOnStarting();
      flow.getFlowStats().markStartedThenRunning();

      // Fails the running flow about 300 ms later, while the shutdown hook below is already
      // waiting on it.
      Thread failing = new Thread()
        {
        @Override
        public void run()
          {
          try
            {
            // If interrupted, the thread fails the flow right away.
            Thread.sleep( 300 );
            }
          catch( InterruptedException exception )
            {
            // fail now
            }

          RuntimeException failure = new RuntimeException( "failed" );
          flow.getFlowStats().markFailed( failure );
          flow.fireOnThrowable( failure );
          }
        };

      failing.start();

      // The private static hook is read by reflection and run in this thread, rather than at JVM
      // exit.
      Field hook = DrivenClientState.class.getDeclaredField( "shutdownHook" );
      hook.setAccessible( true );
      ( (ShutdownUtil.Hook) hook.get( null ) ).execute();
      // Joined so the failure has been marked before the status is read.
      failing.join();

      return DrivenClientState.getFirstAppStats().getStatus().name();
      }

    /**
     * Returns the ids of the slice infos recorded with the step, while it has no tasks, and those
     * recorded once a task exists and the step stats change.
     */
    public static List<List<String>> slicesOfAStepRecordedEarly()
      {
      final List<String> sliceIDs = new ArrayList<String>();
      // record is overridden to collect the ids of slice infos only; nothing else is recorded or
      // sent.
      ClientState clientState = new DrivenClientState()
        {
        @Override
        public void record( String id, Object value )
          {
          if( value instanceof FlowSliceInfo )
            sliceIDs.add( id );
          }
        };

      Map<Object, Object> properties = properties( null, null );
      Flow flow = newFlow( properties, clientState, "input", "output" );
      HadoopFlowStep step = new HadoopFlowStep( flow, "copy-step", clientState );

      clientState.recordFlow( flow );
      clientState.recordFlowStep( step );
      // A copy taken while the step has no slices, since the live list keeps growing.
      List<String> early = new ArrayList<String>( sliceIDs );

      // The slice is created with the step's stats and the client state; markStarted on the step
      // stats then leads to a second record of the step's slices.
      new HadoopSliceStats( "task_0001_m_000000", HadoopSliceStats.Kind.MAPPER, (HadoopStepStats) step.getFlowStepStats(), clientState );
      step.getFlowStepStats().markStarted();

      // The second list is copied as well, so neither list returned is the live one.
      return Arrays.asList( early, new ArrayList<String>( sliceIDs ) );
      }
    }
  }
