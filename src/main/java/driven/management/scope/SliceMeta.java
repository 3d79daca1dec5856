/*
 * Holds slice metadata as public fields over ScopeStatsMeta. kind and the three parent lists are
 * the only fields without NullAllowed. validate sends each attribute to the ScopeStatsMeta check
 * except those named under counters.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;
import driven.search.SearchType;
import driven.search.Searchable;

import java.util.List;
import java.util.Map;

/**
 * Slice-level metadata: the slice kind, its task and attempts, and the parsed failure details.
 */
public class SliceMeta extends ScopeStatsMeta
  {
  public String kind;
  public List parents;
  public List parentsType;
  public List parentsId;
  @NullAllowed
  public String parentProcessID;
  @NullAllowed
  public String processID;
  @NullAllowed
  public List trace;
  /**
   * The four failed* fields are Searchable with no type given; maxMemoryUsage alone sets
   * SearchType.Bytes.
   */
  @Searchable
  @NullAllowed
  public String failedBranchName;
  @Searchable
  @NullAllowed
  public String failedPipeLocation;
  @Searchable
  @NullAllowed
  public String failedCause;
  @Searchable
  @NullAllowed
  public String failedMethodLocation;
  @NullAllowed
  public String taskID;
  @NullAllowed
  public String jobID;
  @NullAllowed
  public Number progress;
  @NullAllowed
  public String state;
  @NullAllowed
  public List attempts;
  @NullAllowed
  public Number attemptID;
  @NullAllowed
  public String taskStatus;
  @NullAllowed
  public String trackerURL;
  @NullAllowed
  public String processHostname;
  @Searchable( type = SearchType.Bytes )
  @NullAllowed
  public Number maxMemoryUsage;
  @NullAllowed
  public Object counters;
  @NullAllowed
  public Object counterAliases;
  @NullAllowed
  public Object derivedMetrics;

  /**
   * Gives ScopeStatsMeta a null map, as the other scope metas here do for their no-arg
   * constructors.
   */
  public SliceMeta()
    {
    super( null );
    }

  public SliceMeta( Map objMap )
    {
    super( objMap );
    }

  /**
   * Skips validation for every attribute starting with "counters", as nested counter names are
   * not fields.
   */
  @Override
  public Object validate( String attribName, Object val )
    {
    // "counters.x" matches here, but "counterAliases" does not, since it has no 's' after
    // "counter", so that attribute still goes through the ScopeStatsMeta check.
    if( attribName.startsWith( "counters" ) )
      return val;

    return super.validate( attribName, val );
    }
  }
