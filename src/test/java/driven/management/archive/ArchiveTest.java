/*
 * Runs the 3.x-shaped plug-in against a local MonitoringServer, which writes each item it receives
 * to received.json. The test configures the document service with the server URL and an archive
 * directory, then creates the services by reflection from the class names the configure calls
 * leave in the properties. It records a flow, a step and a node, and runs the final stop. The
 * archive file is then parsed line by line the way Replay does it and compared with the server's
 * file.
 */
package driven.management.archive;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.local.LocalFlow;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.management.state.ClientState;
import cascading.operation.BaseOperation;
import cascading.pipe.Each;
import cascading.pipe.Pipe;
import cascading.scheme.Scheme;
import cascading.tap.Tap;
import cascading.tap.local.FileTap;
import cascading.tuple.Fields;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.com.fasterxml.jackson.databind.ObjectReader;
import driven.management.cascading3.state.DrivenClientState;
import driven.management.rest.DrivenDocumentService;
import driven.management.rest.PutItem;
import driven.stubs.server.MonitoringServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A 3.x-shaped plug-in run with the archive directory set: the archive holds each item the server
 * received, one line each, as Replay reads them.
 */
public class ArchiveTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Declares the single field "line" so the Each pipe can be built; the flow is only recorded and
   * is never run.
   */
  static class Upper extends BaseOperation
    {
    Upper()
      {
      super( new Fields( "line" ) );
      }
    }

  @Test
  public void archiveHoldsOneReadableLinePerItemSent() throws Exception
    {
    // a Replay constructed earlier in this JVM silences every Recorder
    Recorder.preemptRecording( false );

    File received = folder.newFile( "received.json" );
    // The URL below is built from getPort(), not from the 0 given here.
    MonitoringServer server = new MonitoringServer( 0, received, null, null );
    server.start();

    // The id also names the archive file (appId + ".json"), so a random one keeps runs apart.
    String appId = UUID.randomUUID().toString().replace( "-", "" );
    File archiveDir = new File( folder.getRoot(), "archive" );
    Map<Object, Object> properties = new HashMap<Object, Object>();

    properties.put( "cascading.app.id", appId );
    properties.put( "cascading.app.name", "archive-test" );
    // The document service's configure must come first, so that the archive directory property
    // sits beside its settings before the client state is configured.
    DrivenDocumentService.configure( properties, "http://127.0.0.1:" + server.getPort() );
    properties.put( DrivenDocumentService.DOCUMENT_SERVICE_ARCHIVE_DIR_PROPERTY, archiveDir.getPath() );
    DrivenClientState.configure( properties );

    try
      {
      // The class names are read back from properties that the configure calls filled in, as a
      // host would read them.
      DrivenDocumentService documentService = (DrivenDocumentService) Class.forName( (String) properties.get( "cascading3.management.document.service.classname" ) ).newInstance();
      ClientState clientState = (ClientState) Class.forName( (String) properties.get( "cascading3.management.state.service.classname" ) ).newInstance();

      // The document service is started before the client state receives it, and the client state
      // gets its properties before it starts.
      documentService.setProperties( properties );
      documentService.startService();
      clientState.setDocumentService( documentService );
      clientState.setProperties( properties );
      clientState.startService();

      Flow flow = newFlow( properties, clientState );
      BaseFlowStep step = new BaseFlowStep( flow, "step", clientState );
      FlowNode node = new FlowNode( step, "node", clientState );

      // Each record call turns into items that go to the server, and to the archive as well.
      clientState.recordFlow( flow );
      clientState.recordFlowStep( step );
      clientState.recordFlowNode( node );

      // what the shutdown hook runs: the final flush, then the archive is closed
      documentService.doStopService();
      }
    finally
      {
      // The server is stopped in finally, so a failed recording does not leave its port open.
      server.stop();
      }

    List<String> archived = read( new File( archiveDir, appId + ".json" ) );

    // Three recorded objects must give more than four items, which shows the archive holds more
    // than one line per object.
    assertTrue( archived.toString(), archived.size() > 4 );
    // Same items in the same order: the archive mirrors what was sent, line for line.
    assertEquals( read( received ), archived );
    }

  /** Each line read as Replay reads it. */
  private static List<String> read( File file ) throws Exception
    {
    // Each line is parsed as a PutItem and compared through its toString, so the equality depends
    // on what PutItem prints.
    ObjectReader reader = new ObjectMapper().reader( PutItem.class );
    List<String> items = new ArrayList<String>();

    for( String line : Files.readAllLines( file.toPath() ) )
      items.add( reader.readValue( line ).toString() );

    return items;
    }

  private Flow newFlow( Map<Object, Object> properties, ClientState clientState )
    {
    Scheme scheme = new Scheme( new Fields( "line" ), new Fields( "line" ) );
    Pipe pipe = new Each( new Pipe( "copy" ), new Fields( "line" ), new Upper(), new Fields( "line" ) );
    Tap source = new FileTap( scheme, new File( folder.getRoot(), "in.txt" ).getPath() );
    Tap sink = new FileTap( scheme, new File( folder.getRoot(), "out" ).getPath() );

    // The source and sink are keyed by the pipe name "copy", and the step graph is empty because
    // steps are built by hand in the test.
    return new LocalFlow( properties, "copy", Collections.singletonMap( "copy", source ), Collections.singletonMap( "copy", sink ), new FlowStepGraph(), clientState, pipe );
    }
  }
