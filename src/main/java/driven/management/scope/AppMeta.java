/*
 * The attribute schema for app-level scope metadata, extending the stats fields of ScopeStatsMeta
 * with version, jar, JVM, host and counter fields. Each public field carries Searchable and
 * NullAllowed markers that are read elsewhere. The map passed in is kept by ScopeMeta and read
 * through its typed attribute getters. Those getters send each value through validate, which this
 * class overrides so that counter and domain-tag attributes bypass the superclass checks.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;
import driven.search.SearchType;
import driven.search.Searchable;

import java.util.List;
import java.util.Map;

public class AppMeta extends ScopeStatsMeta
  {
  @Searchable
  @NullAllowed
  public String cascadingVersion;

  @NullAllowed
  public String messagingProtocolVersion;

  @Searchable
  @NullAllowed
  public String agentVersion;

  @Searchable
  @NullAllowed
  public String pluginVersion;

  @NullAllowed
  public String drivenOriginalSource;

  @NullAllowed
  public String pluginJarPath;

  @NullAllowed
  public String pluginJarName;

  @NullAllowed
  public String agentJarPath;

  @NullAllowed
  public String agentJarName;

  @NullAllowed
  public Boolean isObsoletePluginData;

  @NullAllowed
  public List modified;

  @NullAllowed
  public Long resolvedLastUpdateTime;

  @Searchable
  @NullAllowed
  public List team;

  public Boolean appDetailsAccess;

  @Searchable
  @NullAllowed
  public String version; // version of this app object

  @Searchable
  public String command;

  @Searchable
  @NullAllowed
  public String failedCause;

  @Searchable
  @NullAllowed
  public String jarName;

  @Searchable
  @NullAllowed
  public String jarPath;

  @Searchable
  @NullAllowed
  public String frameworks;

  public Number childCount;

  @Searchable
  public String classpath;
  public String javaClassVersion;
  public String javaCompiler;
  public String javaHome;
  public String javaIoTmpdir;
  public String javaInterpreterVersion;
  public String javaVendor;
  public String javaVendorUrl;
  public String lineSeparator;
  public String osName;
  public String osArch;
  public String osVersion;
  public String pathSeparator;
  public String userDir;
  public String userHome;
  public String userLanguage;
  public String userRegion;
  public String userTimezone;

  public String localeLanguage;
  public String localeCountry;
  public String localeVariant;

  public String fileEncoding;
  public String fileEncodingPkg;
  public String fileSeparator;

  @Searchable( type = SearchType.Bytes )
  @NullAllowed
  public Number jvmMaxMemory;

  @Searchable
  @NullAllowed
  public Integer pid;

  @Searchable
  @NullAllowed
  public String ipAddress;

  @Searchable
  @NullAllowed
  public String hostName;

  @NullAllowed
  public Object counters;

  @NullAllowed
  public Object countersCounts;

  @NullAllowed
  public Object counterAliases;

  @NullAllowed
  public Object derivedMetrics;

  /**
   * Declared as Object, so it hides the String field domainTags inherited from ScopeMeta.
   */
  @NullAllowed
  public Object domainTags;

  /**
   * Passes a null map, so the inherited attribute getters throw NullPointerException on such an
   * instance.
   */
  public AppMeta()
    {
    super( null );
    }

  public AppMeta( Map appMap )
    {
    super( appMap );
    }

  /**
   * The match is by prefix, so "counters" and "countersCounts" return unchecked, but
   * "counterAliases" and "derivedMetrics" still go to the superclass; attribName must be non-null.
   */
  @Override
  public Object validate( String attribName, Object val )
    {
    if( attribName.startsWith( "domainTags" ) )
      return val;

    if( attribName.startsWith( "counters" ) )
      return val;

    return super.validate( attribName, val );
    }
  }
