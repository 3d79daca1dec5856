/*
 * Enumerates the levels of a process hierarchy, from cluster down to slice, plus undefined for
 * anything unmatched. A static block links each level to its children and inverts that into a
 * child-to-parent map. The navigation methods read those sorted sets, getScopeMeta builds a fresh
 * metadata object for a level, and fromString parses a level name.
 */
package driven.management.meta;

import driven.DrivenException;
import driven.com.google.common.collect.Multimaps;
import driven.com.google.common.collect.TreeMultimap;
import driven.management.scope.AppMeta;
import driven.management.scope.CascadeMeta;
import driven.management.scope.FlowMeta;
import driven.management.scope.NodeMeta;
import driven.management.scope.SliceMeta;
import driven.management.scope.StepMeta;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum ProcessType
  {
    cluster, app, cascade, flow, step, node, slice( SliceKind.class ),
    // these live outside the above group
    undefined;

  static final TreeMultimap<ProcessType, ProcessType> parentChild = TreeMultimap.create();
  static final TreeMultimap<ProcessType, ProcessType> childParent = TreeMultimap.create();

  // keep mappings
  static
    {
    parentChild.put( cluster, app );
    // An app may hold cascades or flows directly, and a cascade also holds flows, so flow has two
    // parents.
    parentChild.putAll( app, Arrays.asList( cascade, flow ) );
    parentChild.put( cascade, flow );
    parentChild.put( flow, step );
    parentChild.put( step, node );
    parentChild.put( node, slice );

    Multimaps.invertFrom( parentChild, childParent );
    }

  Class<? extends Enum> kinds;

  public static MetaBase getScopeMeta( ProcessType type )
    {
    if( type == null )
      throw new DrivenException( "Null ProcessType not allowed" );

    // cluster and undefined have no case and fall through to the exception.
    switch( type )
      {
      case app:
        return new AppMeta();
      case flow:
        return new FlowMeta();
      case step:
        return new StepMeta();
      case node:
        return new NodeMeta();
      case slice:
        return new SliceMeta();
      case cascade:
        return new CascadeMeta();
      }

    throw new DrivenException( "Unknown or unsupported meta type: " + type.getClass().getSimpleName() );
    }

  ProcessType()
    {
    }

  ProcessType( Class<? extends Enum> kinds )
    {
    this.kinds = kinds;
    }

  public boolean isChild( ProcessType type )
    {
    return parentChild.get( this ).contains( type );
    }

  public ProcessType getChild()
    {
    if( parentChild.get( this ).isEmpty() )
      return null;

    // Children sort by ordinal, so last() picks the later-declared one: app yields flow, not
    // cascade.
    return parentChild.get( this ).last();
    }

  public ProcessType getParent()
    {
    if( childParent.get( this ).isEmpty() )
      return null;

    // first() picks the earlier-declared parent: flow yields app rather than cascade.
    return childParent.get( this ).first();
    }

  public boolean hasKinds()
    {
    return kinds != null;
    }

  public Set<? extends Enum> kinds()
    {
    if( kinds == null )
      return Collections.emptySet();

    // Only slice was built with a kinds class, so only it returns the SliceKind constants; every
    // other level gets an empty set.
    return EnumSet.allOf( kinds );
    }

  public static ProcessType fromString( String text )
    {
    if( text == null )
      return undefined;

    for( ProcessType process : ProcessType.values() )
      {
      // Case-insensitive, so "FLOW" gives flow. Null or unknown text gives undefined rather than
      // an exception.
      if( text.equalsIgnoreCase( process.name() ) )
        return process;
      }

    return undefined;
    }
  }
