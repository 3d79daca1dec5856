package driven.management.rest;

/**
 * A value that carries the plugin and messaging protocol versions; the service sets both before
 * the value is serialized.
 */
public interface PluginAware
  {
  String getMessagingProtocolVersion();

  /**
   * Called by the service before serialization; the getter must return what was set here.
   */
  void setMessagingProtocolVersion( String messagingProtocolVersion );

  String getPluginVersion();

  void setPluginVersion( String pluginVersion );
  }
