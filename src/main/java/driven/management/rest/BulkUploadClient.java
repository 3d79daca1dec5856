package driven.management.rest;

import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.common.rest.RESTClient;
import driven.management.archive.Recorder;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolPluginActionHandler;
import driven.management.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Sends PutItems to the server in bulk, one request per batch, and records them to the archive
 * directory when one is set.
 */
public class BulkUploadClient extends RESTClient
  {
  /**
   * Batches are POSTed here as a gzip JSON array of PutItems. The server answers 200 with a JSON
   * object that may carry "pluginAction": "upgrade" or "fail".
   */
  public static final String BULK_UPLOAD_URI = "/bulk";

  protected final ProtocolPluginActionHandler actionHandler;
  protected final Recorder recorder;

  public BulkUploadClient( FailoverHosts hosts, FailoverHttpClient failoverClient, String appId, DrivenConfig drivenConfig, ProtocolConfigProvider protocolConfigProvider, ProtocolPluginActionHandler actionHandler ) throws IOException
    {
    super( hosts, failoverClient, drivenConfig.getMessagingProtocolVersion(), drivenConfig.getPluginVersion(), protocolConfigProvider );
    this.actionHandler = actionHandler;
    // An IOException while creating the recorder propagates, so no client is built.
    this.recorder = createRecorder( appId, drivenConfig );
    }

  /**
   * A client with no hosts, for subclasses that send nothing over the network.
   */
  protected BulkUploadClient( String appId, DrivenConfig drivenConfig, ProtocolPluginActionHandler actionHandler ) throws IOException
    {
    this.actionHandler = actionHandler;
    this.recorder = createRecorder( appId, drivenConfig );
    }

  /**
   * Null when no archive directory is set; otherwise records to "appId.json" in it.
   */
  private static Recorder createRecorder( String appId, DrivenConfig drivenConfig ) throws IOException
    {
    String archiveDir = drivenConfig.getArchiveDir();

    if( StringUtil.isEmpty( archiveDir ) )
      return null;

    return new Recorder( new File( archiveDir ), appId + ".json" );
    }

  /**
   * Records the items, then posts them in one request; any failure is thrown, so a retried batch is
   * recorded again. A plug-in action in the answer goes to the action handler.
   */
  public void send( List<PutItem> items ) throws Exception
    {
    // Recording comes first, so a batch is archived even when the request then fails.
    record( items );

    String response = doRequest( objectMapper.writeValueAsString( items ), BULK_UPLOAD_URI );

    // A null answer counts as a failure. A blank one is a success that carries no plug-in action.
    if( response == null )
      throw new IOException( "no answer from server to bulk upload of " + items.size() + " items" );

    if( response.trim().isEmpty() )
      return;

    // A missing "pluginAction" gives null, which matches no constant, so nothing is handled. The
    // answer must be a JSON object, or readValue throws.
    Object action = objectMapper.readValue( response, Map.class ).get( "pluginAction" );

    for( ProtocolPluginAction pluginAction : ProtocolPluginAction.values() )
      {
      // Matches the constant name exactly and case-sensitively. Any other value, including a
      // non-string, is ignored.
      if( pluginAction.name().equals( action ) )
        actionHandler.handleProtocolAction( pluginAction );
      }
    }

  protected void record( List<PutItem> items ) throws IOException
    {
    if( recorder == null )
      return;

    // One lock on the recorder keeps concurrent batches from interleaving and keeps close from
    // running mid-batch.
    synchronized( recorder )
      {
      for( PutItem item : items )
        recorder.record( item );
      }
    }

  @Override
  public void doPostShutDown()
    {
    if( recorder == null )
      return;

    try
      {
      synchronized( recorder )
        {
        recorder.close();
        }
      }
    catch( IOException exception )
      {
      // Logged, not thrown, so a failed close does not interrupt shutdown.
      LOG.warn( "unable to close archive: {}", exception.getMessage() );
      }
    }
  }
