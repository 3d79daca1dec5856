package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.Map;

/**
 * Node-level metadata: counters and metrics beside the common stats.
 */
public class NodeMeta extends ScopeStatsMeta
  {
  @NullAllowed
  public Object counters;
  @NullAllowed
  public Object counterAliases;
  @NullAllowed
  public Object derivedMetrics;

  public NodeMeta()
    {
    super( null );
    }

  public NodeMeta( Map objMap )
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
    // The prefix also matches names like "counters.group", but not "counterAliases", which still
    // goes to super.validate along with derivedMetrics. A null attribName throws
    // NullPointerException here.
    if( attribName.startsWith( "counters" ) )
      return val;

    return super.validate( attribName, val );
    }
  }
