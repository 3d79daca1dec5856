/*
 * Holds the server's handshake reply: plugin and server versions, a message with its priority, and
 * message parameters, built by Jackson through the annotated constructor. When the reply carries
 * only messagingVersion, that value also fills in the missing plugin and server versions. The
 * priority checks compare against the three constant strings.
 */
package driven.management.rest;

import driven.com.fasterxml.jackson.annotation.JsonCreator;
import driven.com.fasterxml.jackson.annotation.JsonIgnore;
import driven.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class HandshakeData
  {
  public static final String WARN_MESSAGE = "WARN";
  public static final String INFO_MESSAGE = "INFO";
  public static final String ERROR_MESSAGE = "ERROR";

  protected String pluginVersion;
  protected String serverVersion;
  protected String messagePriority;
  protected String messageBody;

  protected String messagingVersion;

  protected Map<String, String> messageParameters;

  /**
   * Example: a reply with only messagingVersion "X" sets all three versions to "X"; an explicit
   * plugin or server version wins; without messagingVersion the fields keep whatever was given,
   * null included. Parameters are copied into a new map, so the getter returns an empty map rather
   * than null.
   */
  @JsonCreator
  public HandshakeData( @JsonProperty(value = "messagingVersion") String messagingVersion,
                        @JsonProperty(value = "pluginVersion") String pluginVersion,
                        @JsonProperty(value = "serverVersion") String serverVersion,
                        @JsonProperty(value = "messagePriority") String messagePriority,
                        @JsonProperty(value = "messageBody") String messageBody,
                        @JsonProperty(value = "messageParameters") Map<String, String> messageParameters )
    {
    if( messagingVersion != null )
      this.messagingVersion = messagingVersion;

    if( messagingVersion != null && pluginVersion == null )
      this.pluginVersion = messagingVersion;
    else
      this.pluginVersion = pluginVersion;

    if( messagingVersion != null && serverVersion == null )
      this.serverVersion = messagingVersion;
    else
      this.serverVersion = serverVersion;

    this.messagePriority = messagePriority;
    this.messageBody = messageBody;

    this.messageParameters = new HashMap<String, String>();

    if( messageParameters != null )
      this.messageParameters.putAll( messageParameters );
    }

  public String getPluginVersion()
    {
    return pluginVersion;
    }

  public String getServerVersion()
    {
    return serverVersion;
    }

  public String getMessagePriority()
    {
    return messagePriority;
    }

  public String getMessageBody()
    {
    return messageBody;
    }

  public String getMessagingVersion()
    {
    return messagingVersion;
    }

  public Map<String, String> getMessageParameters()
    {
    return messageParameters;
    }

  @JsonIgnore
  public boolean hasMessage()
    {
    return messageBody != null && !messageBody.isEmpty();
    }

  /**
   * Case-sensitive equals on the constant, so a null priority gives false and "warn" does not
   * match.
   */
  @JsonIgnore
  public boolean isWarning()
    {
    return WARN_MESSAGE.equals( messagePriority );
    }

  @JsonIgnore
  public boolean isInfo()
    {
    return INFO_MESSAGE.equals( messagePriority );
    }

  @JsonIgnore
  public boolean isError()
    {
    return ERROR_MESSAGE.equals( messagePriority );
    }
  }
