/*
 * Describes one Cascading Tap for reporting. Identity, kind, parent, tags and app id come from a
 * TapInfoParam, while URI, protocol and scheme are read live from the tap. Resource and tap type
 * names come first from @Property values on the tap, found through a lazily built and cached
 * PropertyCollection, and otherwise fall back to defaults. Size, time and block fields have no
 * setters here and start null, or 1. Annotation failures are logged and swallowed, except what
 * ThrowableUtil.propagateIfVME rethrows.
 */
package driven.management.cascading.info;

import cascading.scheme.Scheme;
import cascading.tap.Tap;
import cascading.util.Util;

import driven.management.cascading.info.annotation.PropertyAnnotationProcessor;
import driven.management.cascading.info.annotation.PropertyCollection;
import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.ThrowableUtil;
import driven.management.util.URLUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapInfo<Config> extends Info
  {
  private static final Logger LOG = LoggerFactory.getLogger( TapInfo.class );

  public static final String DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA = "cascading.management.document.service.serialize.tap.extra.enable";

  /**
   * Read once per instance from the JVM system property named above; Boolean.getBoolean is true
   * only when that property equals "true", ignoring case.
   */
  protected boolean enableExtendedInfo = Boolean.getBoolean( DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA );

  protected final Tap tap;
  protected final String name;
  protected TapKind kind;
  protected String parentId;
  protected ProcessType parentType;
  protected String appId;
  protected String tags;

  protected Long modifiedTime;
  protected Long size;
  protected Long blocksize;
  /**
   * Replication and block count default to 1 rather than null, unlike the size and time fields.
   */
  protected Integer replication = 1;
  protected Integer numBlocks = 1;
  /**
   * Empty lists let getTotalSize and callers iterate without null checks.
   */
  protected List<TapInfo> children = Collections.emptyList();
  protected List<TapInfo> parts = Collections.emptyList();

  private Config config;
  private List<PropertyInstance> propertyInstances;
  private PropertyAnnotationProcessor processor;
  private PropertyCollection propertyCollection;
  private String tapType;
  private String resourceType;

  public TapInfo( TapInfoParam<Config> tapInfoParam )
    {
    super( tapInfoParam.getInfoFactory() );
    this.config = tapInfoParam.getConfig();
    this.tap = tapInfoParam.getTap();
    this.kind = tapInfoParam.getKind();
    this.parentId = tapInfoParam.getParentId();
    this.parentType = tapInfoParam.getParentType();
    this.tags = tapInfoParam.getTags();
    this.name = tapInfoParam.getName();
    this.appId = tapInfoParam.getAppId();
    }

  public boolean isEnableExtendedInfo()
    {
    return enableExtendedInfo;
    }

  public TapInfo<Config> build()
    {
    return this;
    }

  public Tap getTap()
    {
    return tap;
    }

  public Config getConfig()
    {
    return config;
    }

  public String getID()
    {
    // The id comes from Cascading's static Tap.id for this tap.
    return Tap.id( tap );
    }

  @Override
  public String getDocumentParentID()
    {
    return parentId;
    }

  public TapKind getKind()
    {
    return kind;
    }

  public ProcessType getParentType()
    {
    return parentType;
    }

  public String getResourceType()
    {
    // Cached after the first call. A present property gives its first raw value, which is null for
    // an empty list, and an absent property gives "Resource".
    if( resourceType != null )
      return resourceType;

    PropertyInstance property = getPropertyMap().remove( "resourceType" );
    if( property != null )
      resourceType = PropertyInstance.getFirstOrNull( property.getValueRaw() );
    else
      resourceType = "Resource";

    return resourceType;
    }

  public String getTapType()
    {
    if( tapType != null )
      return tapType;

    // Same lookup as getResourceType, but it falls back to the tap's canonical class name.
    PropertyInstance property = getPropertyMap().remove( "resourceClass" );
    if( property != null )
      tapType = PropertyInstance.getFirstOrNull( property.getValueRaw() );
    else
      tapType = tap.getClass().getCanonicalName();

    return tapType;
    }

  public String getSchemeType()
    {
    Scheme scheme = tap.getScheme();

    if( scheme == null )
      return null;

    return scheme.getClass().getCanonicalName();
    }

  public String getName()
    {
    return name;
    }

  public String getTags()
    {
    return tags;
    }

  public String getProtocol()
    {
    String uri = getURI();

    // A null or empty URI, including a tap with no identifier, gives no protocol.
    if( Util.isEmpty( uri ) )
      return null;

    return URLUtil.getProtocol( uri );
    }

  public String getURI()
    {
    // Temporary taps report "temp" before the identifier is checked, so getFullIdentifier is never
    // called for them.
    if( tap.isTemporary() )
      return "temp";
    else if( tap.getIdentifier() == null )
      return null;
    else
      return tap.getFullIdentifier( getConfig() );
    }

  public Scheme getScheme()
    {
    return tap.getScheme();
    }

  public String getTrace()
    {
    return tap.getTrace();
    }

  public List<TapInfo> getChildren()
    {
    return children;
    }

  public Long getModifiedTime()
    {
    return modifiedTime;
    }

  public Long getSize()
    {
    return size;
    }

  /**
   * With no parts, the tap's own size is returned. Otherwise it is the sum of the part sizes, for
   * example parts of 10 and 32 give 42, or null when a part's size is unknown.
   */
  public Long getTotalSize()
    {
    if( getParts().size() == 0 )
      return getSize();

    long totalSize = 0;

    for( TapInfo part : getParts() )
      {
      if( part.getSize() == null )
        return null;

      totalSize += part.getSize();
      }

    return totalSize;
    }

  public Integer getReplication()
    {
    return replication;
    }

  public Integer getNumBlocks()
    {
    return numBlocks;
    }

  public Long getBlockSize()
    {
    return blocksize;
    }

  public List<TapInfo> getParts()
    {
    return parts;
    }

  public String getAppId()
    {
    return appId;
    }

  public PropertyAnnotationProcessor getProcessor()
    {
    if( processor == null )
      processor = new PropertyAnnotationProcessor();

    return processor;
    }

  public PropertyCollection getPropertyCollection()
    {
    // Only a non-null result is cached. A failure or a null from the processor leaves the field
    // null, so the next call processes the annotations again.
    if (propertyCollection != null)
      return propertyCollection;

    try
      {
      propertyCollection = getProcessor().getPropertyCollection( tap );
      }
    catch( Throwable throwable )
      {
      // Errors that ThrowableUtil.propagateIfVME passes through are logged, and null is returned.
      ThrowableUtil.propagateIfVME( throwable );

      LOG.error( "problem processing @Property annotations for {}", tap.getClass().getName(), throwable );

      return null;
      }
    return propertyCollection;
    }

  public Map<String, PropertyInstance> getPropertyMap()
    {
    PropertyCollection propertyCollection = getPropertyCollection();
    // A missing collection becomes an empty map, so the type lookups above fall back to their
    // defaults.
    if (propertyCollection == null)
      return Collections.emptyMap();

    return propertyCollection.getPropertiesMap();
    }


  public List<PropertyInstance> getPropertyInstances()
    {
    if( propertyInstances != null )
      return propertyInstances;

    try
      {
      // getPropertyCollection can return null, which makes this call throw; the catch below turns
      // that into an empty list.
      propertyInstances = getPropertyCollection().getProperties();
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      LOG.error( "problem processing @Property annotations for {}", tap.getClass().getName(), throwable );

      // set to something, so we don't try again
      propertyInstances = Collections.emptyList();
      }

    return propertyInstances;
    }
  }
