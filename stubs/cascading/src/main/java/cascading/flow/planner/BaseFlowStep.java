/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.flow.Flows;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.management.state.ClientState;
import cascading.stats.FlowStepStats;
import cascading.stats.local.LocalStepStats;
import cascading.tap.Tap;
import cascading.util.Util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;

/**
 * A step covering the whole element graph of its flow, with the flow's config. Create it after the
 * flow: new BaseFlowStep( flow, "step", clientState ) adds itself to the flow's step graph. Its
 * stats (LocalStepStats here) and its job are made at once; its nodes add themselves to its node
 * graph.
 */
public class BaseFlowStep implements FlowStep
  {
  private final String id = Util.createUniqueID();
  private final String name;
  private final Flow flow;
  private final FlowElementGraph elementGraph;
  private final FlowNodeGraph flowNodeGraph = new FlowNodeGraph();
  private final FlowStepStats flowStepStats;
  private final FlowStepJob flowStepJob;

  public BaseFlowStep( Flow flow, String name, ClientState clientState )
    {
    this.flow = flow;
    this.name = name;
    this.elementGraph = Flows.getFlowElementGraphFrom( flow );
    this.flowStepStats = createFlowStepStats( clientState );
    this.flowStepJob = new FlowStepJob( flowStepStats );

    Graph<FlowStep, ?> stepGraph = Flows.getStepGraphFrom( flow );
    stepGraph.addVertex( this );
    }

  protected FlowStepStats createFlowStepStats( ClientState clientState )
    {
    return new LocalStepStats( this, clientState );
    }

  @Override
  public String getID()
    {
    return id;
    }

  @Override
  public String getName()
    {
    return name;
    }

  @Override
  public Flow getFlow()
    {
    return flow;
    }

  @Override
  public String getFlowID()
    {
    return flow.getID();
    }

  @Override
  public Object getConfig()
    {
    return flow.getConfig();
    }

  @Override
  public Set<Tap> getSources()
    {
    return elementGraph.getSources();
    }

  @Override
  public Set<Tap> getSinks()
    {
    return elementGraph.getSinks();
    }

  @Override
  public Set<Tap> getSourceTaps()
    {
    return elementGraph.getSources();
    }

  @Override
  public Set<Tap> getSinkTaps()
    {
    return elementGraph.getSinks();
    }

  @Override
  public Set<Tap> getTraps()
    {
    // Always empty in this stub, unlike Cascading, whose step returns the trap taps planned into
    // it.
    return Collections.emptySet();
    }

  @Override
  public FlowStepStats getFlowStepStats()
    {
    return flowStepStats;
    }

  @Override
  public Map<String, String> getProcessAnnotations()
    {
    // Always empty here, unlike Cascading, whose step returns the annotations its planner added.
    return Collections.emptyMap();
    }

  @Override
  public FlowNodeGraph getFlowNodeGraph()
    {
    return flowNodeGraph;
    }

  /** The step's element graph, 2.x shape. */
  public ElementGraph getGraph()
    {
    return elementGraph;
    }

  /** The step's element graph, 3.x shape. */
  public cascading.flow.planner.graph.ElementGraph getElementGraph()
    {
    return elementGraph;
    }

  public FlowStepJob getFlowStepJob()
    {
    return flowStepJob;
    }

  /** The 2.x form; the stand-in ignores both arguments. */
  public FlowStepJob getFlowStepJob( Object flowProcess, Object parentConfig )
    {
    return flowStepJob;
    }
  }
