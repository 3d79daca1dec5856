/*
 * Defines the string keys for Driven message properties: protocol and plugin version, plugin jar
 * path and name, original source, the data payload and the triggered message rules.
 */
package driven.management.meta;

/**
 * Field names for Driven message properties.
 */
public class DrivenFields
  {
  public static final String DRIVEN_PROTOCOL_VERSION = "messagingProtocolVersion";
  public static final String DRIVEN_PLUGIN_VERSION = "pluginVersion";
  public static final String DRIVEN_PLUGIN_JAR_PATH = "pluginJarPath";
  public static final String DRIVEN_PLUGIN_JAR_NAME = "pluginJarName";
  public static final String DRIVEN_ORIGINAL_SOURCE = "drivenOriginalSource";

  public static final String DRIVEN_DATA_PROPERTY = "drivenData";

  public static final String TRIGGERED_MSG_RULES_PROPERTY = "triggeredMsgRules";
  }
