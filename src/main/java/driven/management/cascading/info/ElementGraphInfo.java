package driven.management.cascading.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.pipe.SubAssembly;
import cascading.tap.Tap;

import driven.management.info.TapRole;
import driven.management.util.CascadingUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view over the steps and elements of a flow or node graph, in the form its serializer writes:
 * step and element vertices, step edges, element edges and sub-assembly edges.
 */
public abstract class ElementGraphInfo
  {
  /**
   * The id of an edge between two elements, made from their ids, so every edge between the same
   * pair has the same id.
   */
  public static String makeID( FlowElement source, FlowElement target )
    {
    // Ids "a" and "b" give "a-b". Direction counts, so "b" and "a" give "b-a".
    return CascadingUtil.getIDFor( source ) + "-" + CascadingUtil.getIDFor( target );
    }

  /**
   * The id of an edge between two steps, made from their ids, so every edge between the same pair
   * has the same id.
   */
  public static String makeID( FlowStep source, FlowStep target )
    {
    // Like the element form: steps "s1" and "s2" give "s1-s2", and the reverse pair gives "s2-s1".
    return source.getID() + "-" + target.getID();
    }

  public abstract Iterator<FlowStep> getStepIterator();

  public abstract Iterator<FlowElement> getElementIterator();

  /**
   * The ids of the steps the element belongs to.
   */
  public abstract List<String> getStepID( FlowElement flowElement );

  public abstract TapInfo getTapInfo( Tap tap );

  /**
   * The role the tap plays in this graph.
   */
  public abstract TapRole getTapRole( Tap tap );

  /**
   * Checkpoint taps by name; may be null.
   */
  public abstract Map<String, Tap> getCheckpointsMap();

  public abstract boolean isAnonymousCheckpoint( Tap tap );

  public abstract boolean isUserCheckpoint( Tap tap );

  /**
   * The elements this element feeds into.
   */
  public abstract List<FlowElement> getSuccessors( FlowElement flowElement );

  /**
   * The elements that feed this element.
   */
  public abstract List<FlowElement> getPredecessors( FlowElement flowElement );

  /**
   * Edges into sub-assemblies, each scope with the sub-assembly it enters.
   */
  public abstract Map<Scope, SubAssembly> getIncomingAssemblyEdges();

  /**
   * Edges out of sub-assemblies, each scope with the sub-assembly it leaves.
   */
  public abstract Map<Scope, SubAssembly> getOutgoingAssemblyEdges();

  /**
   * The element a scope from getElementEdges or the assembly edge maps starts at.
   */
  public abstract FlowElement getEdgeSource( Scope scope );

  /**
   * The element that scope ends at.
   */
  public abstract FlowElement getEdgeTarget( Scope scope );

  /**
   * Adds the enclosing assemblies of the element to the given set and returns it.
   */
  public abstract Set<FlowElement> addParents( Set<FlowElement> parents, FlowElement flowElement );

  /**
   * Element edges as scopes, each read back with getEdgeSource and getEdgeTarget.
   */
  public abstract List<Scope> getElementEdges();

  /**
   * Step edges by edge id; each value is read back with getStepEdgeSource and getStepEdgeTarget.
   */
  public abstract Map<String, Object> getStepEdges();

  /**
   * The edge must be a value taken from getStepEdges.
   */
  public abstract FlowStep getStepEdgeSource( Object edge );

  public abstract FlowStep getStepEdgeTarget( Object edge );
  }
