/*
 * Tests the Replay command line against a MonitoringServer that writes each received item to
 * received.json. A fresh server is started before each test and stopped after it. One case writes
 * three PutItems to an archive file, one JSON object per line, then replays the file and compares
 * the selected fields of what arrived. The other checks the messages printed for a missing file
 * and for no file. runMain captures what main prints by swapping System.out for the length of the
 * call.
 */
package driven.management.archive;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.com.fasterxml.jackson.databind.ObjectReader;
import driven.management.rest.PutItem;
import driven.stubs.server.MonitoringServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Replay run from its command line against the server replacement.
 */
public class ReplayTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A single reader is kept, since every received line is parsed as a PutItem.
   */
  final ObjectReader reader = new ObjectMapper().reader( PutItem.class );

  File received;
  MonitoringServer server;

  @Before
  public void setUp() throws Exception
    {
    received = folder.newFile( "received.json" );
    server = new MonitoringServer( 0, received, null, null );
    server.start();
    }

  @After
  public void tearDown() throws Exception
    {
    server.stop();
    }

  @Test
  public void sendsArchivedItemsUnchanged() throws Exception
    {
    // The items cover an app info, a flow info, and a stats item, the only one with a non-null
    // fifth-from-last argument.
    List<PutItem> items = Arrays.asList(
      PutItem.create( "1.0", "1", 100L, "Info", "app-1", "app-1", "driven.management.cascading.info.AppInfo", null, "{\"name\":\"app\"}" ),
      PutItem.create( "1.0", "1", 200L, "Info", "flow-1", "app-1", "driven.management.cascading3.info.Cascading3FlowInfo", null, "{\"name\":\"flow\"}" ),
      PutItem.create( "1.0", "1", 300L, "Stats", "flow-1", "app-1", "cascading.stats.FlowStats", "key-1", "{\"status\":\"RUNNING\"}" ) );

    File archive = folder.newFile( "archive.json" );
    ObjectMapper mapper = new ObjectMapper();
    StringBuilder lines = new StringBuilder();

    // One JSON object per line, the format Replay reads.
    for( PutItem item : items )
      lines.append( mapper.writeValueAsString( item ) ).append( "\n" );

    Files.write( archive.toPath(), lines.toString().getBytes( "UTF-8" ) );

    String host = "http://127.0.0.1:" + server.getPort();

    // main prints to System.out only on failure; a comma-separated list of hosts, as the option allows
    assertEquals( "", runMain( "--hosts", host + "," + host, archive.getPath() ) );

    // Only the fields that describe picks are compared, in order, so the items must arrive
    // unchanged and in file order.
    assertEquals( describe( items ), describe( readReceived() ) );
    }

  @Test
  public void missingOrNoFilePrintsMessageAndUsage() throws Exception
    {
    String hosts = "http://127.0.0.1:" + server.getPort();
    // The file path points into the temp folder but is never created.
    String missing = runMain( "--hosts", hosts, new File( folder.getRoot(), "missing.json" ).getPath() );
    String none = runMain( "--hosts", hosts );

    assertTrue( missing, missing.startsWith( "file does not exist" ) );
    assertTrue( missing, missing.contains( "usage: java " + Replay.class.getName() ) );
    assertTrue( none, none.startsWith( "no files supplied" ) );
    assertTrue( none, none.contains( "usage: java " + Replay.class.getName() ) );
    // Neither failing run may send anything to the server.
    assertEquals( 0, readReceived().size() );
    }

  private static String runMain( String... args ) throws Exception
    {
    // The original stream is kept so the finally block can restore it even when main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // Autoflush plus the same UTF-8 charset on both sides means the bytes decode back to exactly
    // what main printed.
    System.setOut( new PrintStream( bytes, true, "UTF-8" ) );

    try
      {
      Replay.main( args );
      }
    finally
      {
      System.setOut( out );
      }

    return bytes.toString( "UTF-8" );
    }

  private List<PutItem> readReceived() throws Exception
    {
    List<PutItem> items = new ArrayList<PutItem>();

    // An empty received file gives an empty list, which is what the usage test relies on.
    for( String line : Files.readAllLines( received.toPath() ) )
      items.add( (PutItem) reader.readValue( line ) );

    return items;
    }

  private static List<String> describe( List<PutItem> items )
    {
    List<String> result = new ArrayList<String>();

    for( PutItem item : items )
      result.add( Arrays.asList( item.getType(), item.getKey(), item.getParentId(), item.getScopeType(), item.getValue() ).toString() );

    return result;
    }
  }
