/*
 * Holds step metadata as public fields over ScopeStatsMeta. The three parent lists and the
 * sources, sinks and traps lists lack NullAllowed; every other field has it.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;
import driven.search.SearchType;
import driven.search.Searchable;

import java.util.List;
import java.util.Map;

/**
 * Step-level metadata: parents, taps, the platform process and the step's task statistics.
 */
public class StepMeta extends ScopeStatsMeta
  {
  public List parents;
  public List parentsType;
  public List parentsId;
  public List sources;
  public List sinks;
  public List traps;
  @NullAllowed
  public String processID;
  @NullAllowed
  public String statusURL;
  @NullAllowed
  public Object counters;
  @NullAllowed
  public Object counterAliases;
  @NullAllowed
  public Object derivedMetrics;
  @NullAllowed
  public Number mapProgress;
  @NullAllowed
  public Number reduceProgress;
  /**
   * The tuple counts and both task-count figures are Searchable as Numeric, while maxMemoryUsage
   * is Searchable as Bytes.
   */
  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number stepTuplesRead;
  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number stepTuplesWritten;
  @Searchable( type = SearchType.Bytes )
  @NullAllowed
  public Number maxMemoryUsage;
  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number maxExecTaskCount;
  @Searchable( type = SearchType.Numeric )
  @NullAllowed
  public Number execTaskCountAverage;

  public StepMeta()
    {
    super( null );
    }

  /**
   * Passes objMap to ScopeStatsMeta unchanged; the no-arg constructor passes null.
   */
  public StepMeta( Map objMap )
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
    // Only names beginning with the whole word "counters" skip the check: "counters.x" does, but
    // "counterAliases" and "derivedMetrics" still reach the ScopeStatsMeta check.
    if( attribName.startsWith( "counters" ) )
      return val;

    return super.validate( attribName, val );
    }
  }
