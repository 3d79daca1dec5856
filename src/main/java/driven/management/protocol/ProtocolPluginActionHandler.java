package driven.management.protocol;

/**
 * Receives the plugin action from a server's answer. Implementations must accept null.
 */
public interface ProtocolPluginActionHandler
  {
  /**
   * Called with the action a server's answer carries; null is tolerated.
   */
  void handleProtocolAction( ProtocolPluginAction action );
  }
