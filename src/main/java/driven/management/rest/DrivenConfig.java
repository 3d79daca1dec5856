package driven.management.rest;

import driven.management.protocol.MessagingProtocol;
import driven.management.protocol.ProtocolConfig;
import driven.management.util.VersionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The service configuration, filled by DrivenDocumentService.setProperties. Each setter takes the
 * property's string value, or null when it is absent; boolean settings are true only for "true"
 * (any case).
 */
public class DrivenConfig
  {
  /**
   * Every field is read and written only under this object's lock, through the synchronized
   * accessors.
   */
  private boolean serviceDisabled;
  private boolean loggingForced;
  private boolean loggingDisabled;
  private boolean loggingDebug;
  private String hosts;
  private String apiKey;
  private String archiveDir;
  private boolean archiveOnly;
  /** the MessagingProtocol.CONFIGURABLE_PROPERTIES values set so far */
  private final Map<String, String> protocolProperties = new HashMap<String, String>();

  public synchronized void setServiceDisabled( String value )
    {
    // Boolean.parseBoolean gives false for null and for anything but "true", e.g. "yes" or "1".
    serviceDisabled = Boolean.parseBoolean( value );
    }

  public synchronized boolean getServiceDisabled()
    {
    return serviceDisabled;
    }

  public synchronized void setLoggingForced( String value )
    {
    loggingForced = Boolean.parseBoolean( value );
    }

  public synchronized boolean getLoggingForced()
    {
    return loggingForced;
    }

  public synchronized void setLoggingDisabled( String value )
    {
    loggingDisabled = Boolean.parseBoolean( value );
    }

  public synchronized boolean getLoggingDisabled()
    {
    return loggingDisabled;
    }

  public synchronized void setLoggingDebug( String value )
    {
    loggingDebug = Boolean.parseBoolean( value );
    }

  public synchronized boolean getLoggingDebug()
    {
    return loggingDebug;
    }

  /**
   * Comma or space separated server URLs, e.g. "http://a:8080,http://b:8080".
   */
  public synchronized void setHosts( String hosts )
    {
    this.hosts = hosts;
    }

  public synchronized String getHosts()
    {
    return hosts;
    }

  public synchronized void setApiKey( String apiKey )
    {
    this.apiKey = apiKey;
    }

  public synchronized String getApiKey()
    {
    return apiKey;
    }

  public synchronized void setArchiveDir( String archiveDir )
    {
    // Null or empty leaves BulkUploadClient without a recorder, so nothing is archived.
    this.archiveDir = archiveDir;
    }

  public synchronized String getArchiveDir()
    {
    return archiveDir;
    }

  public synchronized void setArchiveOnly( String value )
    {
    archiveOnly = Boolean.parseBoolean( value );
    }

  public synchronized boolean getArchiveOnly()
    {
    return archiveOnly;
    }

  /**
   * Not synchronized, as it and getMessagingProtocolVersion read no field of this object.
   */
  public String getPluginVersion()
    {
    return VersionUtil.getPluginVersion();
    }

  public String getMessagingProtocolVersion()
    {
    return MessagingProtocol.VERSION;
    }

  /**
   * Sets one protocol setting; it stays until set again.
   */
  public synchronized void setProperty( String key, String value )
    {
    // A null value is stored as given; it does not remove the key.
    protocolProperties.put( key, value );
    }

  /**
   * A new config each call, as callers change it: the protocol defaults with the settings given
   * through setProperty.
   */
  public synchronized ProtocolConfig getDefaultProtocolConfig()
    {
    // Built under the lock, so it never sees a half-applied setProperty.
    return new ProtocolConfig( protocolProperties );
    }
  }
