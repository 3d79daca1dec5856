/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.stats;

import cascading.cascade.Cascade;
import cascading.flow.Flow;
import cascading.management.state.ClientState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stats of a cascade, made by the cascade; its children are the stats of its flows. */
public class CascadeStats extends CascadingStats<FlowStats>
  {
  private final Cascade cascade;

  public CascadeStats( Cascade cascade, ClientState clientState )
    {
    super( cascade.getName(), clientState );
    this.cascade = cascade;
    }

  @Override
  public String getID()
    {
    return cascade.getID();
    }

  public int getFlowCount()
    {
    return cascade.getFlows().size();
    }

  @Override
  public Collection<FlowStats> getChildren()
    {
    List<FlowStats> flowStats = new ArrayList<FlowStats>();

    for( Flow flow : cascade.getFlows() )
      flowStats.add( flow.getFlowStats() );

    return flowStats;
    }
  }
