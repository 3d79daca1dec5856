package driven.examples;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.SliceCounters;
import cascading.flow.StepCounters;
import cascading.flow.hadoop.HadoopFlow;
import cascading.flow.hadoop.HadoopFlowStep;
import cascading.flow.local.LocalFlow;
import cascading.flow.planner.BaseFlowStep;
import cascading.management.DocumentService;
import cascading.management.state.ClientState;
import cascading.operation.BaseOperation;
import cascading.pipe.Each;
import cascading.pipe.Pipe;
import cascading.scheme.Scheme;
import cascading.stats.CascadingStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;
import cascading.tap.Tap;
import cascading.tap.hadoop.Hfs;
import cascading.tap.local.FileTap;
import cascading.tuple.Fields;

import driven.management.file.FileDocumentService;
import driven.management.rest.DrivenDocumentService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part, on the host stand-in, for one small flow: a source tap, a pipe with an
 * operation and a sink tap, in one step, node and slice.
 * <p/>
 * usage: HostRun 2|3 [hosts | --file dir]
 * <p/>
 * 3 runs the 3.x shape (cascading3.* keys), 2 the 2.x shape (cascading.* keys) with a Hadoop-mode
 * flow. Hosts default to http://127.0.0.1:8080; --file uses the file document service instead. As
 * with the host, -D system properties under cascading.* and driven.* are read as properties.
 */
public class HostRun
  {
  static class Upper extends BaseOperation
    {
    Upper()
      {
      super( new Fields( "line" ) );
      }
    }

  public static void main( String[] args ) throws Exception
    {
    // The first argument must be given. Any value other than "3" runs the 2.x shape, and no
    // arguments at all fails here.
    boolean three = args[ 0 ].equals( "3" );
    Map<Object, Object> properties = new HashMap<Object, Object>();

    for( String name : System.getProperties().stringPropertyNames() )
      {
      // The "cascading" prefix has no dot, so it also takes cascading3.* keys. Driven keys need
      // the dot.
      if( name.startsWith( "cascading" ) || name.startsWith( "driven." ) )
        properties.put( name, System.getProperty( name ) );
      }

    // The app name carries the shape, for example "example3" or "example2".
    properties.put( "cascading.app.name", "example" + args[ 0 ] );
    properties.put( "mapred.reduce.tasks", "0" ); // a map-only Hadoop step

    // the user's part: the plug-in's own configure helpers
    if( args.length > 2 && args[ 1 ].equals( "--file" ) )
      FileDocumentService.configure( properties, args[ 2 ] );
    else
      DrivenDocumentService.configure( properties, args.length > 1 ? args[ 1 ] : "http://127.0.0.1:8080" );

    if( three )
      driven.management.cascading3.state.DrivenClientState.configure( properties );
    else
      driven.management.cascading2.state.DrivenClientState.configure( properties );

    // the host's part: both services created by the class names in the properties
    String prefix = three ? "cascading3.management." : "cascading.management.";
    // The key is set by the configure calls above. newInstance casts it to String, so a missing or
    // non-String value fails here.
    DocumentService documentService = (DocumentService) newInstance( properties.get( prefix + "document.service.classname" ) );
    ClientState clientState = (ClientState) newInstance( properties.get( prefix + "state.service.classname" ) );

    // The document service gets its properties and is started before the client state is handed it
    // and started.
    documentService.setProperties( properties );
    documentService.startService();
    clientState.setDocumentService( documentService );
    clientState.setProperties( properties );
    clientState.startService();

    File dir = new File( "target/example-data" );
    dir.mkdirs();
    Scheme scheme = new Scheme( new Fields( "line" ), new Fields( "line" ) );
    Pipe pipe = new Each( new Pipe( "copy" ), new Fields( "line" ), new Upper(), new Fields( "line" ) );
    String input = new File( dir, "in.txt" ).getPath();
    String output = new File( dir, "out" ).getPath();

    Flow flow;
    BaseFlowStep step;
    // Stays null on the 2.x path, which has no node object. It also decides how many stats go in
    // the array below.
    FlowNode node = null;
    CascadingStats slice;

    if( three )
      {
      flow = new LocalFlow( properties, "copy", Collections.singletonMap( "copy", new FileTap( scheme, input ) ),
        Collections.singletonMap( "copy", new FileTap( scheme, output ) ), new cascading.flow.planner.process.FlowStepGraph(), clientState, pipe );
      step = new BaseFlowStep( flow, "copy-step", clientState );
      node = new FlowNode( step, "copy-node", clientState );
      // In 3.x the slice hangs off the node stats. In 2.x it hangs off the step stats.
      slice = new FlowSliceStats( "slice-1", HadoopSliceStats.Kind.MAPPER, node.getFlowNodeStats(), clientState );
      }
    else
      {
      flow = new HadoopFlow( properties, "copy", Collections.singletonMap( "copy", new Hfs( scheme, input ) ),
        Collections.singletonMap( "copy", new Hfs( scheme, output ) ), new cascading.flow.planner.FlowStepGraph(), clientState, pipe );
      step = new HadoopFlowStep( flow, "copy-step", clientState );
      slice = new HadoopSliceStats( "task_0001_m_000000", HadoopSliceStats.Kind.MAPPER, (HadoopStepStats) step.getFlowStepStats(), clientState );
      }

    // Ordered from flow down to slice. The lifecycle loops walk this order, and the success loop
    // walks it backwards.
    CascadingStats[] stats = node == null
      ? new CascadingStats[]{flow.getFlowStats(), step.getFlowStepStats(), slice}
      : new CascadingStats[]{flow.getFlowStats(), step.getFlowStepStats(), node.getFlowNodeStats(), slice};

    // The flow is recorded before any of its stats change state.
    clientState.recordFlow( flow );

    for( CascadingStats stat : stats )
      stat.markPending();

    flow.fireOnStarting();

    for( CascadingStats stat : stats )
      stat.markStarted();

    // Step and node are recorded once started and before they are submitted.
    clientState.recordFlowStep( step );

    if( node != null )
      clientState.recordFlowNode( node );

    for( CascadingStats stat : stats )
      stat.markSubmitted();

    for( CascadingStats stat : stats )
      stat.markRunning();

    // The same 10 tuples read are set on both slice and step.
    slice.setCounterValue( SliceCounters.class.getName(), "Tuples_Read", 10 );
    step.getFlowStepStats().setCounterValue( StepCounters.class.getName(), "Tuples_Read", 10 );

    // Backwards, so the slice succeeds first and the flow last.
    for( int i = stats.length - 1; i >= 0; i-- )
      stats[ i ].markSuccessful();

    flow.fireOnCompleted();

    // exits through the host's shutdown hooks, where the plug-in makes its final flush
    System.exit( 0 );
    }

  /**
   * The value must be a String naming a class with a public no-argument constructor. Otherwise the
   * cast or the reflection throws.
   */
  private static Object newInstance( Object className ) throws Exception
    {
    return Class.forName( (String) className ).getConstructor().newInstance();
    }
  }
