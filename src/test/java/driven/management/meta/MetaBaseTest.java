/*
 * Checks attribute validation on FlowMeta: separated attribute names resolve to fields, nulls pass
 * only where a field allows them, and unknown names throw DrivenException. It also checks that
 * every described stats field is a known stats term.
 */
package driven.management.meta;

import driven.DrivenException;
import driven.management.scope.FlowMeta;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MetaBaseTest
  {
  @Test
  public void validateChecksNamesAndNulls()
    {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put( StatsFields.DURATIONS[ 0 ], 42L ); // "pendingTime:startTime"

    // The meta is built straight from the attribute map.
    FlowMeta meta = new FlowMeta( map );

    // separated names map to camel-case fields
    assertEquals( 42L, meta.getLongAttribute( StatsFields.DURATIONS[ 0 ], 0 ) );
    // validate returns the value it accepts.
    assertEquals( "x", meta.validate( InfoFields.PARENTS_DOT_TYPE, "x" ) );

    // a missing value is allowed only on @NullAllowed fields
    assertNull( meta.getStringAttribute( InfoFields.CANONICAL_HASH ) );
    // The id field does not allow null, so validating null must throw.
    assertFails( meta, CascadingFields.ID, null );

    // names that are no field of the meta class are rejected
    assertFails( meta, "noSuchAttribute", "x" );
    }

  @Test
  public void everyDescribedStatsFieldIsAStatsTerm()
    {
    // Every key in STATS_DESC must appear in both STATS_TERMS and KNOWN_TERMS.
    for( String field : ScopeTerms.STATS_DESC.keySet() )
      assertTrue( field, ScopeTerms.STATS_TERMS.contains( field ) && ScopeTerms.KNOWN_TERMS.contains( field ) );
    }

  /**
   * Passes only when validate throws DrivenException; any other exception propagates and fails the
   * test.
   */
  private static void assertFails( MetaBase meta, String name, Object value )
    {
    try
      {
      meta.validate( name, value );
      fail( "accepted: " + name );
      }
    catch( DrivenException exception )
      {
      // expected
      }
    }
  }
