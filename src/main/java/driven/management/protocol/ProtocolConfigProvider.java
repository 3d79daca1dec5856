package driven.management.protocol;

import java.util.Collections;

/**
 * Holds the current protocol config, shared by a service, its client and its serializers. Until
 * set, it holds a config of defaults only.
 */
public class ProtocolConfigProvider
  {
  /**
   * The field is volatile so a config set on one thread is seen by serializers on other threads.
   * set replaces the whole config.
   */
  private volatile ProtocolConfig protocolConfig = new ProtocolConfig( Collections.<String, String>emptyMap() );

  public ProtocolConfig get()
    {
    return protocolConfig;
    }

  public void set( ProtocolConfig protocolConfig )
    {
    this.protocolConfig = protocolConfig;
    }
  }
