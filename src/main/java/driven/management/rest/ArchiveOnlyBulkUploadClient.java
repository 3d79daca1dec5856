package driven.management.rest;

import driven.management.protocol.ProtocolPluginActionHandler;

import java.io.IOException;
import java.util.List;

/**
 * Records items to the archive directory and sends nothing over the network; with no archive
 * directory set, items are dropped.
 */
public class ArchiveOnlyBulkUploadClient extends BulkUploadClient
  {
  public ArchiveOnlyBulkUploadClient( String appId, DrivenConfig drivenConfig, ProtocolPluginActionHandler actionHandler ) throws IOException
    {
    super( appId, drivenConfig, actionHandler );
    }

  @Override
  public void send( List<PutItem> items ) throws IOException
    {
    // Nothing goes over the network, so a batch fails only if record throws.
    record( items );
    }
  }
