/*
 * Reads the driven.collection.set system property once, on the first synchronized call, and caches
 * the result, so later changes to the property are not seen.
 */
package driven.management.meta;

import driven.management.util.StringUtil;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class CollectionSets
  {
  /** JVM system property; format is comma separated key=value pairs */
  public static final String COLLECTION_SET_PROPERTY = "driven.collection.set";

  private static Map<String, String> collectionSet = null;

  public static synchronized Map<String, String> getCollectionSet()
    {
    if( collectionSet != null )
      return collectionSet;

    String property = System.getProperty( COLLECTION_SET_PROPERTY );

    if( StringUtil.isEmpty( property ) )
      return collectionSet = Collections.emptyMap();

    collectionSet = new TreeMap();

    // Example: "b=2,a=1,x,y=1=2" yields {a=1, b=2}. Pieces without exactly one '=' are dropped, a
    // repeated key keeps its last value, and the TreeMap sorts keys.
    String[] split = property.split( "," );

    for( String entry : split )
      {
      String[] keyValue = entry.split( "=" );

      if( keyValue.length != 2 )
        continue;

      collectionSet.put( keyValue[ 0 ], keyValue[ 1 ] );
      }

    return collectionSet;
    }
  }
