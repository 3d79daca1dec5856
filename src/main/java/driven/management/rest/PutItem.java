/*
 * A serializable record of one stored document item: a timestamp, type, key, parent id, scope
 * type, API key, two version strings and a string value. Jackson builds it through the annotated
 * constructor, and the two create factories call the same constructor, one of them stamping the
 * current time. All fields are set only in the constructor. Callers derive a tab-joined map key
 * from type and key, test whether the scope type names an app class, and order items by timestamp
 * with the shared comparator.
 */
package driven.management.rest;

import driven.com.fasterxml.jackson.annotation.JsonCreator;
import driven.com.fasterxml.jackson.annotation.JsonIgnore;
import driven.com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class PutItem implements Serializable
  {
  private final long timestamp;
  private final String type;
  private final String key;
  private final String parentId;
  private final String scopeType;
  private final String apiKey;
  /**
   * Stays "UNVERSIONED" unless the constructor receives a non-null, non-empty value; the same
   * holds for messagingProtocolVersion below.
   */
  private String pluginVersion = "UNVERSIONED";
  private String messagingProtocolVersion = "UNVERSIONED";
  private final String value;

  @JsonCreator
  public PutItem( @JsonProperty("pluginVersion") String pluginVersion,
                  @JsonProperty("messagingProtocolVersion") String messagingProtocolVersion,
                  @JsonProperty("timestamp") long timestamp,
                  @JsonProperty("type") String type,
                  @JsonProperty("key") String key,
                  @JsonProperty("parentId") String parentId,
                  @JsonProperty("scopeType") String scopeType,
                  @JsonProperty("apiKey") String apiKey,
                  @JsonProperty("value") String value )
    {
    this.timestamp = timestamp;
    this.type = type;
    this.key = key;
    this.parentId = parentId;
    this.scopeType = scopeType;
    this.apiKey = apiKey;
    this.value = value;
    // A null or empty version keeps the default, so JSON without these properties still yields
    // "UNVERSIONED" rather than null.
    if( pluginVersion != null && !pluginVersion.isEmpty() )
      this.pluginVersion = pluginVersion;
    if( messagingProtocolVersion != null && !messagingProtocolVersion.isEmpty() )
      this.messagingProtocolVersion = messagingProtocolVersion;
    }

  /**
   * Uses System.currentTimeMillis() as the timestamp, so two items built this way in the same
   * millisecond compare as equal under TIMESTAMP_COMPARATOR.
   */
  public static PutItem create( String pluginVersion, String messagingProtocolVersion, String type, String key, String parentId, String scopeType, String apiKey, String value )
    {
    return new PutItem( pluginVersion, messagingProtocolVersion, System.currentTimeMillis(), type, key, parentId, scopeType, apiKey, value );
    }

  public static PutItem create( String pluginVersion, String messagingProtocolVersion, long timestamp, String type, String key, String parentId, String scopeType, String apiKey, String value )
    {
    return new PutItem( pluginVersion, messagingProtocolVersion, timestamp, type, key, parentId, scopeType, apiKey, value );
    }

  public long getTimestamp()
    {
    return timestamp;
    }

  public String getType()
    {
    return type;
    }

  public String getKey()
    {
    return key;
    }

  public String getParentId()
    {
    return parentId;
    }

  public String getScopeType()
    {
    return scopeType;
    }

  public String getApiKey()
    {
    return apiKey;
    }

  public String getMessagingProtocolVersion()
    {
    return messagingProtocolVersion;
    }

  public String getPluginVersion()
    {
    return pluginVersion;
    }

  public String getValue()
    {
    return value;
    }

  /**
   * Joins the two parts with a tab, so type "flow" and key "abc" give "flow\tabc"; string
   * concatenation turns a null part into the text "null".
   */
  public static String getMapKey( String type, String key )
    {
    return type + "\t" + key;
    }

  /**
   * JsonIgnore keeps this derived value out of the serialized JSON, so it is never read back as a
   * property.
   */
  @JsonIgnore
  public String getMapKey()
    {
    return getMapKey( type, key );
    }

  /**
   * Only null counts as absent; an empty string still reports true.
   */
  @JsonIgnore
  public boolean hasApiKey()
    {
    return apiKey != null;
    }

  /**
   * Scope types that isApp treats as app objects, matched exactly by full class name; the
   * anonymous TreeSet subclass fills itself in an instance initializer.
   */
  static final Set<String> APP_OBJECTS = new TreeSet<String>()
  {
    {
    add( "driven.management.cascading.info.AppInfo" );
    add( "driven.management.cascading2.state.AppStats" );
    add( "driven.management.cascading3.state.AppStats" );
    add( "driven.management.info.AppInfo" );
    add( "driven.management.state.AppStats" );
    }
  };

  @JsonIgnore
  public boolean isApp()
    {
    // False for a null scope type, checked first since a TreeSet lookup of null throws.
    return getScopeType() != null && APP_OBJECTS.contains( getScopeType() );
    }

  @Override
  @JsonIgnore
  public String toString()
    {
    final StringBuilder sb = new StringBuilder();
    sb.append( "PutItem{" );
    sb.append( "timestamp=" ).append( timestamp );
    sb.append( ", type='" ).append( type ).append( '\'' );
    sb.append( ", key='" ).append( key ).append( '\'' );
    sb.append( ", parentId='" ).append( parentId ).append( '\'' );
    sb.append( ", scopeType='" ).append( scopeType ).append( '\'' );
    sb.append( ", apiKey='" ).append( apiKey ).append( '\'' );
    sb.append( ", pluginVersion='" ).append( pluginVersion ).append( '\'' );
    sb.append( ", messagingProtocolVersion='" ).append( messagingProtocolVersion ).append( '\'' );
    sb.append( ", value='" ).append( value ).append( '\'' );
    sb.append( '}' );
    return sb.toString();
    }

  /**
   * A null item is ordered as if its timestamp were 0: null against timestamp 5 gives -1,
   * timestamp -3 against null gives -1, and two nulls give 0.
   */
  @JsonIgnore
  public static Comparator<PutItem> TIMESTAMP_COMPARATOR = new Comparator<PutItem>()
  {
    @Override
    public int compare( PutItem putItem, PutItem putItem2 )
      {
      // Handles the null cases first so that getTimestamp is only called on non-null items.
      if( putItem == null || putItem2 == null )
        {
        if( putItem == null && putItem2 == null )
          return 0;
        else if( putItem == null )
          return new Long( 0 ).compareTo( new Long( putItem2.getTimestamp() ) );
        else
          return new Long( putItem.getTimestamp() ).compareTo( 0L );
        }
      else
        return new Long( putItem.getTimestamp() ).compareTo( new Long( putItem2.getTimestamp() ) );
      }
  };
  }
