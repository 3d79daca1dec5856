/*
 * Holds facet names and child keys shared by subclasses such as ScopeTerms, plus two
 * package-private helpers that merge sets and concatenate arrays.
 */
package driven.management.meta;

import driven.com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;

public class Terms
  {
  public static final String FACET_TERMS = "facet";
  public static final String FACET_STATS = "stats";

  public static final String FACET_COUNT = "count";
  public static final String FACET_TOTAL = "total";
  public static final String FACET_MIN = "min";
  public static final String FACET_MAX = "max";
  public static final String FACET_MEAN = "mean";
  public static final String FACET_SUM_SQ = "sum_of_squares";
  public static final String FACET_VARIANCE = "variance";
  public static final String FACET_STD_DEV = "std_deviation";

  public static final String CHILD_TYPE = "childType";
  public static final String CHILD_ID = "childID";

  /**
   * Copies every element of each given set into one new HashSet, so duplicates collapse and order
   * is lost. With no arguments it returns an empty set. The input sets are left unchanged.
   */
  static Set<String> newHashSetOver( Set<String>... sets )
    {
    Set<String> union = Sets.newHashSet();
    for( Set<String> set : sets )
      union.addAll( set );

    return union;
    }

  /**
   * Concatenates the arrays in argument order, keeping duplicates and each array's own order. For
   * example, {x,y} and {y} give {x,y,y}. The result array is sized to the list.
   */
  static String[] flatten( String[]... values )
    {
    LinkedList<String> list = new LinkedList<String>();

    for( String[] value : values )
      Collections.addAll( list, value );

    return list.toArray( new String[list.size()] );
    }
  }
