package driven.management.protocol;

/**
 * What a server directs the plugin to do, named by the "pluginAction" value of its answer.
 */
public enum ProtocolPluginAction
  {
    /** the plugin is incompatible: the application is ended */
    fail,
    /** the plugin is outdated: an upgrade is logged */
    upgrade
  }
