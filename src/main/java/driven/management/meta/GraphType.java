/*
 * Enumerates the vertex kinds of a graph and holds static tables relating them. parentChild
 * records that an assembly contains pipes and an element contains pipes and taps, and childParent
 * is its inverse. edges gives the kind of edge joining two vertex kinds. typeMap maps library
 * classes to kinds so getType can classify an object. All tables are filled in the static block,
 * after the constants exist.
 */
package driven.management.meta;

import driven.com.google.common.collect.ArrayTable;
import driven.com.google.common.collect.Multimaps;
import driven.com.google.common.collect.Table;
import driven.com.google.common.collect.TreeMultimap;
import driven.management.util.ReflectUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public enum GraphType
  {
    cluster, app, cascade, flow, step, node, assembly, element, pipe, tap;

  static final GraphType[] EMPTY = new GraphType[ 0 ];
  static final TreeMultimap<GraphType, GraphType> parentChild = TreeMultimap.create();
  static final TreeMultimap<GraphType, GraphType> childParent = TreeMultimap.create();
  /**
   * ArrayTable fixes its rows and columns to every constant up front, and cells never set stay
   * null.
   */
  static final Table<GraphType, GraphType, GraphType> edges = ArrayTable.create( Arrays.asList( values() ), Arrays.asList( values() ) );
  static final Map<Class, GraphType> typeMap = new LinkedHashMap();

  static
    {
    parentChild.put( assembly, pipe );
    parentChild.putAll( element, Arrays.asList( GraphType.pipe, GraphType.tap ) );

    // Must follow the parentChild puts, since it copies only the entries present at that moment.
    Multimaps.invertFrom( parentChild, childParent );

    // define edge types for navigation
    addEdge( assembly, pipe, assembly );
    addEdge( assembly, tap, assembly );
    addEdge( tap, pipe, element );

    // map class names to graph types, optional entries are skipped when the class can't be loaded
    put( "cascading.cascade.Cascade", cascade, false );
    put( "cascading.flow.Flow", flow, false );
    put( "cascading.flow.FlowStep", step, false );
    put( "cascading.flow.FlowNode", node, true );
    put( "cascading.tap.Tap", tap, false );
    put( "cascading.pipe.SubAssembly", assembly, false );
    put( "cascading.pipe.Pipe", pipe, false );

    put( "driven.model.ModelOperation", pipe, true );
    put( "driven.model.ModelResource", tap, true );

    put( "cascading.flow.planner.graph.Extent", pipe, true );
    }

  private static void put( String className, GraphType graphType, boolean optional )
    {
    // Optional classes are probed first, so an absent one is skipped. Required ones go straight to
    // loadClass and are recorded only when it returns a class.
    if( optional && !ReflectUtil.canLoad( className ) )
      return;

    Class typeClass = ReflectUtil.loadClass( className );

    if( typeClass != null )
      typeMap.put( typeClass, graphType );
    }

  private static void addEdge( GraphType source, GraphType target, GraphType type )
    {
    edges.put( source, target, type );
    // Stored both ways, so lookups do not depend on argument order.
    edges.put( target, source, type );
    }

  public static GraphType getEdgeType( GraphType source, GraphType target )
    {
    if( source == target ) // same vertex type then this is the type
      return source;

    // Example: (pipe, tap) and (tap, pipe) both give element, (pipe, pipe) gives pipe, and (flow,
    // step) gives null since no edge was defined for it.
    return edges.get( source, target );
    }

  public boolean isChild( GraphType type )
    {
    return parentChild.get( this ).contains( type );
    }

  public GraphType[] getChildren()
    {
    if( parentChild.get( this ).isEmpty() )
      return EMPTY;

    // TreeMultimap sorts by ordinal, so element gives [pipe, tap] and pipe's parents come back as
    // [assembly, element].
    return parentChild.get( this ).toArray( EMPTY );
    }

  public GraphType[] getParents()
    {
    if( childParent.get( this ).isEmpty() )
      return EMPTY;

    return childParent.get( this ).toArray( EMPTY );
    }

  public boolean is( GraphType inputType )
    {
    // Counts only direct children: element.is(tap) is true, but tap.is(element) is false.
    return this == inputType || isChild( inputType );
    }

  public static GraphType getType( Object object )
    {
    // Entries are tried in insertion order and the first class assignable from the object's class
    // wins, so an earlier entry takes precedence over a superclass listed later. A null object
    // throws, and no match gives null.
    for( Map.Entry<Class, GraphType> entry : typeMap.entrySet() )
      {
      if( entry.getKey().isAssignableFrom( object.getClass() ) )
        return entry.getValue();
      }

    return null;
    }
  }
