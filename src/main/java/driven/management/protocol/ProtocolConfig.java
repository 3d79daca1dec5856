package driven.management.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Protocol settings as a map of MessagingProtocol keys to string values. A key that is absent
 * reads as its default, so the map holds only values someone chose: the user's properties or the
 * server's handshake parameters.
 */
public class ProtocolConfig
  {
  /**
   * ConcurrentHashMap rejects null keys and values, which is why merge skips entries holding
   * either.
   */
  private final Map<String, String> config = new ConcurrentHashMap<String, String>();

  /**
   * Copies the given map; null values count as absent.
   */
  public ProtocolConfig( Map<String, String> config )
    {
    // On a fresh map, overwrite true is a plain copy.
    merge( config, true );
    }

  public Map<String, String> getConfig()
    {
    // This returns the live map, not a copy, so writes to it change this config.
    return config;
    }

  /**
   * Adds the other settings. With overwrite false a key already set here keeps its value, so the
   * client's own choices win over a server's; with true the other values replace them.
   */
  public void merge( Map<String, String> other, boolean overwrite )
    {
    if( other == null )
      return;

    for( Map.Entry<String, String> entry : other.entrySet() )
      {
      if( entry.getKey() == null || entry.getValue() == null )
        continue;

      if( overwrite || !config.containsKey( entry.getKey() ) )
        config.put( entry.getKey(), entry.getValue() );
      }
    }

  public int getAppHeartbeatFrequency()
    {
    String value = config.get( MessagingProtocol.APP_HEARTBEAT_FREQUENCY );

    // Whitespace is trimmed. A value that is not a number throws NumberFormatException on every
    // call.
    return value == null ? MessagingProtocol.DEFAULT_APP_HEARTBEAT_FREQUENCY : Integer.parseInt( value.trim() );
    }

  public boolean isSuppressSlices()
    {
    return getBoolean( MessagingProtocol.SUPPRESS_SLICES );
    }

  public boolean isSliceStateChangeOnly()
    {
    return getBoolean( MessagingProtocol.SLICE_STATE_CHANGE_ONLY );
    }

  public boolean isMixedCaseTagsAllowed()
    {
    return getBoolean( MessagingProtocol.MIXED_CASE_TAGS_ALLOWED );
    }

  public boolean isSuppressCommand()
    {
    return getBoolean( MessagingProtocol.SUPPRESS_COMMAND );
    }

  /**
   * Null when no default tags are set.
   */
  public String getDefaultTags()
    {
    return config.get( MessagingProtocol.DEFAULT_TAGS );
    }

  private boolean getBoolean( String key )
    {
    // Only "true", in any letter case, is true. An absent key or any other value reads as false.
    return Boolean.parseBoolean( config.get( key ) );
    }
  }
