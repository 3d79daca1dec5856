package driven.management.util;

import cascading.flow.FlowElement;
import cascading.pipe.Pipe;
import cascading.tap.Tap;
import cascading.util.Util;

import driven.com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

public class CascadingUtil
  {
  /**
   * Ids of elements the host gives none, held weakly and compared by identity, so two equal
   * pipes still get different ids.
   */
  private static final ConcurrentMap<FlowElement, String> ids = new MapMaker().weakKeys().makeMap();

  /**
   * The element's id, the same on every call: a tap's own id, for other elements one made on first
   * use.
   */
  public static String getIDFor( FlowElement element )
    {
    // Taps are never stored in the map.
    if( element instanceof Tap )
      return Tap.id( (Tap) element );

    String id = ids.get( element );

    if( id == null )
      {
      String created = Util.createUniqueID();
      // When two threads miss together, putIfAbsent keeps the first id and both return it.
      id = ids.putIfAbsent( element, created );

      if( id == null )
        id = created;
      }

    return id;
    }

  /**
   * The assembly enclosing the pipe, or null when it has none.
   */
  public static Pipe getParentFor( Pipe pipe )
    {
    return pipe.getParent();
    }
  }
