package driven.management.protocol;

/**
 * The messaging protocol version and the protocol configuration keys, with their defaults.
 * <p/>
 * The keys are read from the service properties (CONFIGURABLE_PROPERTIES) and are also the names
 * a server uses in HandshakeData.messageParameters to pass its settings; all values are strings:
 * <ul>
 * <li>driven.protocol.app.heartbeat.frequency: ms between app heartbeats, default 30000</li>
 * <li>driven.protocol.slices.suppress: "true" to leave slice info out, default false</li>
 * <li>driven.protocol.slices.state.change.only: "true" to send slices only when their state
 * changes, and only mapper/reducer counts for unfinished slices, default false</li>
 * <li>driven.protocol.tags.mixed.case.allowed: "true" keeps tag case, else tags are lower-cased,
 * default false</li>
 * <li>driven.protocol.app.command.suppress: "true" leaves the app's command line out, default false</li>
 * <li>driven.protocol.app.tags.default: tags added to every app, default none</li>
 * </ul>
 */
public class MessagingProtocol
  {
  /**
   * The version is a string, like every other protocol value.
   */
  public static final String VERSION = "1";

  public static final String APP_HEARTBEAT_FREQUENCY = "driven.protocol.app.heartbeat.frequency";
  public static final String SUPPRESS_SLICES = "driven.protocol.slices.suppress";
  public static final String SLICE_STATE_CHANGE_ONLY = "driven.protocol.slices.state.change.only";
  public static final String MIXED_CASE_TAGS_ALLOWED = "driven.protocol.tags.mixed.case.allowed";
  public static final String SUPPRESS_COMMAND = "driven.protocol.app.command.suppress";
  public static final String DEFAULT_TAGS = "driven.protocol.app.tags.default";

  /**
   * This is in milliseconds, so 30000 is 30 seconds. Configured values are parsed as int.
   */
  public static final int DEFAULT_APP_HEARTBEAT_FREQUENCY = 30000;

  /**
   * Only the keys in this list are read from the service properties. A key left out here can only
   * come from a server.
   */
  public static final String[] CONFIGURABLE_PROPERTIES = {
    APP_HEARTBEAT_FREQUENCY,
    SUPPRESS_SLICES,
    SLICE_STATE_CHANGE_ONLY,
    MIXED_CASE_TAGS_ALLOWED,
    SUPPRESS_COMMAND,
    DEFAULT_TAGS
  };
  }
