/*
 * Runs a BulkUploadClient against a loopback HTTP server whose handler records every request body
 * by path, so each test can check what the client sent and how it used the replies. The handler
 * unzips gzip bodies, answers the bulk upload path with a received count and a plugin action,
 * answers the handshake acknowledgement with an empty object, and answers any other path with
 * fixed message parameters. The client archives into a temporary folder and passes plugin actions
 * to a handler that collects them. Each test gets a fresh server and client, and tearDown shuts
 * the client before stopping the server.
 */
package driven.management.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.common.rest.LoopbackServer;
import driven.management.protocol.MessagingProtocol;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolPluginActionHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BulkUploadClientTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  final ObjectMapper mapper = new ObjectMapper();
  /**
   * Request bodies keyed by URI path; a second request to the same path replaces the first.
   */
  final Map<String, Map> requests = new HashMap<String, Map>();
  /**
   * Items from every bulk upload, kept in arrival order.
   */
  final List<Map> uploaded = new ArrayList<Map>();
  final List<ProtocolPluginAction> actions = new ArrayList<ProtocolPluginAction>();
  final ProtocolConfigProvider provider = new ProtocolConfigProvider();
  final DrivenConfig config = new DrivenConfig();

  HttpServer server;
  BulkUploadClient client;

  @Before
  public void setUp() throws Exception
    {
    server = LoopbackServer.start( new HttpHandler()
      {
      @Override
      public void handle( HttpExchange exchange ) throws IOException
        {
        String path = exchange.getRequestURI().getPath();
        InputStream body = exchange.getRequestBody();

        // Only a gzip Content-Encoding header makes the body be unzipped; any other body is parsed
        // as sent.
        if( "gzip".equals( exchange.getRequestHeaders().getFirst( "Content-Encoding" ) ) )
          body = new GZIPInputStream( body );

        if( path.equals( BulkUploadClient.BULK_UPLOAD_URI ) )
          {
          uploaded.addAll( mapper.readValue( body, List.class ) );
          // The reply is fixed: it reports two received whatever the batch size, and the "upgrade"
          // action the send test expects to find in the actions list.
          LoopbackServer.answer( exchange, 200, "{\"received\":2,\"pluginAction\":\"upgrade\"}" );
          return;
          }

        requests.put( path, mapper.readValue( body, Map.class ) );

        if( path.equals( "/handshake/ack" ) )
          LoopbackServer.answer( exchange, 200, "{}" );
        else
          LoopbackServer.answer( exchange, 200, "{\"messagingVersion\":\"1\",\"serverVersion\":\"9\",\"messageParameters\":{"
            + "\"" + MessagingProtocol.APP_HEARTBEAT_FREQUENCY + "\":\"5000\","
            + "\"" + MessagingProtocol.SUPPRESS_SLICES + "\":\"true\","
            + "\"" + MessagingProtocol.DEFAULT_TAGS + "\":\"team\"}}" );
        }
      } );

    // The archive goes to the temporary root, where the send test reads app1.json, named after the
    // application id "app1".
    config.setArchiveDir( folder.getRoot().getPath() );
    client = new BulkUploadClient( new FailoverHosts( LoopbackServer.url( server ) ), new FailoverHttpClient( 2000, 2000, 1 ), "app1", config, provider, new ProtocolPluginActionHandler()
      {
      @Override
      public void handleProtocolAction( ProtocolPluginAction action )
        {
        actions.add( action );
        }
      } );
    }

  @After
  public void tearDown()
    {
    client.shutdown();
    server.stop( 0 );
    }

  @Test
  public void theHandshakeTakesServerSettingsTheClientLeftUnset() throws Exception
    {
    Map<String, String> own = new HashMap<String, String>();
    own.put( MessagingProtocol.APP_HEARTBEAT_FREQUENCY, "1000" );
    own.put( MessagingProtocol.SUPPRESS_SLICES, "false" );
    provider.set( new ProtocolConfig( own ) );

    // Traced: the client holds heartbeat 1000 and suppression false, while the server offers 5000,
    // true and "team"; the merge keeps the client's two values and adds only the tags it lacked.
    assertTrue( client.testConnectivity() );

    ProtocolConfig merged = provider.get();
    assertEquals( 1000, merged.getAppHeartbeatFrequency() );
    assertFalse( merged.isSuppressSlices() );
    assertEquals( "team", merged.getDefaultTags() );

    Map handshake = requests.get( "/handshake" );
    assertEquals( config.getPluginVersion(), handshake.get( "pluginVersion" ) );
    assertEquals( MessagingProtocol.VERSION, handshake.get( "messagingVersion" ) );
    // The handshake carries the client's own parameters, not the merged ones.
    assertEquals( own, handshake.get( "messageParameters" ) );

    Map ack = requests.get( "/handshake/ack" );
    assertEquals( "suppressing slice info at server request", ack.get( "messageBody" ) );
    // The acknowledgement sends back the whole merged config, tags included.
    assertEquals( merged.getConfig(), ack.get( "messageParameters" ) );

    // the acknowledgement gave back the one pooled connection, so the host checks again
    assertTrue( client.testConnectivity() );
    }

  @Test
  public void sendPostsTheBatchRecordsItAndHandsOnThePluginAction() throws Exception
    {
    client.send( Arrays.asList( item( "a" ), item( "b" ) ) );
    // Shutting down first makes the archive complete on disk before it is read.
    client.shutdown(); // closes the archive

    assertEquals( 2, uploaded.size() );
    assertEquals( "b", uploaded.get( 1 ).get( "key" ) );
    assertEquals( Arrays.asList( ProtocolPluginAction.upgrade ), actions );

    List<String> lines = Files.readAllLines( new File( folder.getRoot(), "app1.json" ).toPath() );
    // The archive holds one JSON line per item, in the order sent.
    assertEquals( 2, lines.size() );
    assertEquals( "a", mapper.readValue( lines.get( 0 ), Map.class ).get( "key" ) );
    }

  static PutItem item( String key )
    {
    // Only the key differs between items; it is the value read back under "key" from both the
    // upload and the archive.
    return PutItem.create( "1", "1", 1, "Info", key, null, "x", null, "{}" );
    }
  }
