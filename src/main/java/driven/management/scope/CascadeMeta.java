/*
 * Holds cascade metadata as public fields over ScopeStatsMeta; only childCount is marked
 * NullAllowed.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

/**
 * Cascade-level metadata: the owning app and the child flows.
 */
public class CascadeMeta extends ScopeStatsMeta
  {
  public List parents;
  public List children;
  public List parentsType;
  public List parentsId;
  @NullAllowed
  public Number childCount;

  public CascadeMeta()
    {
    super( null );
    }

  /**
   * Passes objMap to ScopeStatsMeta unchanged; the no-arg constructor passes null instead.
   */
  public CascadeMeta( Map objMap )
    {
    super( objMap );
    }
  }
