/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.cascade;

import cascading.flow.Flow;
import cascading.management.state.ClientState;
import cascading.stats.CascadeStats;
import cascading.util.Util;

import java.util.List;

/** A group of flows run together, e.g. new Cascade( "name", flows, clientState ). */
public class Cascade
  {
  private final String id = Util.createUniqueID();
  private final String name;
  private final List<Flow> flows;
  private final CascadeStats stats;

  public Cascade( String name, List<Flow> flows, ClientState clientState )
    {
    this.name = name;
    this.flows = flows;
    this.stats = new CascadeStats( this, clientState );
    }

  public String getID()
    {
    return id;
    }

  public String getName()
    {
    return name;
    }

  /** The stand-in's cascades have no tags. */
  public String getTags()
    {
    return null;
    }

  public List<Flow> getFlows()
    {
    return flows;
    }

  public CascadeStats getStats()
    {
    return stats;
    }
  }
