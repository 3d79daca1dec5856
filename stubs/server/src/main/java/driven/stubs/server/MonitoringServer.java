/*
 * A small replacement for the monitoring server that the plug-in sends to; it is not that server.
 * It answers the handshake, takes the acknowledgement and keeps bulk uploads as JSON lines in a file.
 */
package driven.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import driven.com.fasterxml.jackson.core.type.TypeReference;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.joptsimple.OptionParser;
import driven.joptsimple.OptionSet;
import driven.joptsimple.OptionSpec;
import driven.joptsimple.util.KeyValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class MonitoringServer
  {
  private static final Logger LOG = Logger.getLogger( MonitoringServer.class.getName() );

  public static final String SERVER_VERSION = "1.0-SNAPSHOT";

  private final int port;
  private final File out;
  private final String action;
  private final Map<String, String> params;
  private final ObjectMapper mapper = new ObjectMapper();

  private HttpServer server;
  private Writer writer;

  /**
   * @param port   port on 127.0.0.1; 0 picks a free one
   * @param out    file the received items are appended to, one JSON line each
   * @param action plug-in action sent with every bulk answer ("upgrade", "fail"), or null
   * @param params protocol settings sent as messageParameters in the handshake answer
   */
  public MonitoringServer( int port, File out, String action, Map<String, String> params )
    {
    this.port = port;
    this.out = out;
    this.action = action;
    this.params = params == null ? new TreeMap<String, String>() : new TreeMap<String, String>( params );
    }

  public void start() throws IOException
    {
    writer = new OutputStreamWriter( new FileOutputStream( out, true ), StandardCharsets.UTF_8 );
    server = HttpServer.create( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), port ), 0 );
    // The default executor runs one exchange at a time, so file writes never interleave.
    server.createContext( "/", new HttpHandler()
      {
      @Override
      public void handle( HttpExchange exchange ) throws IOException
        {
        try
          {
          dispatch( exchange );
          }
        catch( Exception exception )
          {
          LOG.warning( "failed " + exchange.getRequestURI() + ": " + exception );
          send( exchange, 500, null );
          }
        finally
          {
          exchange.close();
          }
        }
      } );
    server.start();
    LOG.info( "listening on 127.0.0.1:" + getPort() + ", writing to " + out.getAbsolutePath() );
    }

  public int getPort()
    {
    return server.getAddress().getPort();
    }

  public void stop() throws IOException
    {
    server.stop( 0 );
    writer.close();
    }

  private void dispatch( HttpExchange exchange ) throws IOException
    {
    String path = exchange.getRequestURI().getPath();

    if( !"POST".equals( exchange.getRequestMethod() ) )
      send( exchange, 404, null );
    else if( "/handshake".equals( path ) )
      handshake( exchange );
    else if( "/handshake/ack".equals( path ) )
      acknowledge( exchange );
    else if( "/bulk".equals( path ) )
      bulk( exchange );
    else
      send( exchange, 404, null );
    }

  private void handshake( HttpExchange exchange ) throws IOException
    {
    Map<String, Object> request = mapper.readValue( body( exchange ), new TypeReference<Map<String, Object>>()
      {
      } );
    LOG.info( "handshake: " + request );

    Map<String, Object> response = new LinkedHashMap<String, Object>();
    response.put( "messagingVersion", request.get( "messagingVersion" ) );
    response.put( "pluginVersion", request.get( "pluginVersion" ) );
    response.put( "serverVersion", SERVER_VERSION );
    response.put( "messagePriority", null );
    response.put( "messageBody", null );
    response.put( "messageParameters", params );
    send( exchange, 200, response );
    }

  private void acknowledge( HttpExchange exchange ) throws IOException
    {
    Map<String, Object> ack = mapper.readValue( body( exchange ), new TypeReference<Map<String, Object>>()
      {
      } );
    LOG.info( "handshake acknowledged: " + ack );
    send( exchange, 200, null );
    }

  private void bulk( HttpExchange exchange ) throws IOException
    {
    List<Map<String, Object>> items = mapper.readValue( body( exchange ), new TypeReference<List<Map<String, Object>>>()
      {
      } );
    Map<String, Integer> types = new TreeMap<String, Integer>();

    for( Map<String, Object> item : items )
      {
      writer.write( mapper.writeValueAsString( item ) );
      writer.write( "\n" );
      String type = String.valueOf( item.get( "type" ) );
      types.put( type, types.containsKey( type ) ? types.get( type ) + 1 : 1 );
      }

    writer.flush();
    LOG.info( "received " + items.size() + " items: " + types );

    Map<String, Object> response = new LinkedHashMap<String, Object>();
    response.put( "received", items.size() );

    if( action != null )
      response.put( "pluginAction", action );

    send( exchange, 200, response );
    }

  /** Reads the request body, unzipping it when Content-Encoding names gzip. */
  private InputStream body( HttpExchange exchange ) throws IOException
    {
    String encoding = exchange.getRequestHeaders().getFirst( "Content-Encoding" );

    if( encoding != null && encoding.toLowerCase().contains( "gzip" ) )
      return new GZIPInputStream( exchange.getRequestBody() );

    return exchange.getRequestBody();
    }

  private void send( HttpExchange exchange, int status, Object json ) throws IOException
    {
    byte[] bytes = json == null ? new byte[ 0 ] : mapper.writeValueAsBytes( json );
    exchange.getResponseHeaders().set( "Content-Type", "application/json" );
    exchange.sendResponseHeaders( status, bytes.length == 0 ? -1 : bytes.length );

    if( bytes.length != 0 )
      {
      OutputStream output = exchange.getResponseBody();
      output.write( bytes );
      output.close();
      }
    }

  public static void main( String[] args ) throws IOException
    {
    OptionParser parser = new OptionParser();
    OptionSpec<Integer> optPort = parser.accepts( "port" ).withRequiredArg().ofType( Integer.class ).defaultsTo( 8080 );
    OptionSpec<File> optOut = parser.accepts( "out" ).withRequiredArg().ofType( File.class ).required();
    OptionSpec<String> optAction = parser.accepts( "action" ).withRequiredArg().describedAs( "upgrade|fail" );
    OptionSpec<KeyValuePair> optParam = parser.accepts( "param" ).withRequiredArg().ofType( KeyValuePair.class ).describedAs( "key=value" );
    OptionSet options = parser.parse( args );

    Map<String, String> params = new TreeMap<String, String>();

    for( KeyValuePair pair : options.valuesOf( optParam ) )
      params.put( pair.key, pair.value );

    MonitoringServer server = new MonitoringServer( options.valueOf( optPort ), options.valueOf( optOut ), options.valueOf( optAction ), params );
    server.start();
    System.out.println( "port " + server.getPort() );
    }
  }
