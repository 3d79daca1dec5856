/*
 * The attribute schema for flow-level scope metadata: graph links such as parents, children,
 * sources and sinks, plus platform, planner, descriptor and counter fields. It overrides validate
 * so that counter attributes are returned unchecked.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;
import driven.search.SearchType;
import driven.search.Searchable;

import java.util.List;
import java.util.Map;

public class FlowMeta extends ScopeStatsMeta
  {
  public String version; // version of this flow object
  public List parents;
  public List children;
  public List parentsType;
  public List parentsId;
  public List childrenId;
  public List sources;
  public List sinks;
  public Object graph;
  @Searchable( type = SearchType.StringValue )
  @NullAllowed
  public String canonicalHash;
  public String vendor;
  @NullAllowed
  public Object platformInfo;
  @NullAllowed
  public String platformRunMode;
  @NullAllowed
  public String platformMode;
  @NullAllowed
  public Object flowDescriptor;
  @NullAllowed
  public Object flowStepDescriptor;
  @NullAllowed
  public Object flowNodeDescriptor;
  @NullAllowed
  public Object plannerInfo;
  @NullAllowed
  public Object counters;
  @NullAllowed
  public Object counterAliases;
  @NullAllowed
  public Object derivedMetrics;
  @NullAllowed
  public Object countersCounts;

  public FlowMeta()
    {
    super( null );
    }

  public FlowMeta( Map objMap )
    {
    super( objMap );
    }

  /**
   * Matches by prefix, so "counters" and "countersCounts" bypass the superclass checks, while
   * "counterAliases" and "derivedMetrics" do not.
   */
  @Override
  public Object validate( String attribName, Object val )
    {
    if( attribName.startsWith( "counters" ) )
      return val;

    return super.validate( attribName, val );
    }
  }
