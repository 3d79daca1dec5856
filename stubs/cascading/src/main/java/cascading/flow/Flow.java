/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow;

import cascading.flow.planner.PlannerInfo;
import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.management.state.ClientState;
import cascading.pipe.Pipe;
import cascading.stats.FlowStats;
import cascading.tap.Tap;
import cascading.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jgrapht.Graph;

/**
 * A flow: taps joined by pipes, run as steps. Assemble one as
 * <pre>
 * Flow flow = new LocalFlow( properties, "name", sources, sinks, new cascading.flow.planner.process.FlowStepGraph(), clientState, tail );
 * BaseFlowStep step = new BaseFlowStep( flow, "step", clientState );
 * FlowNode node = new FlowNode( step, "node", clientState );
 * new FlowSliceStats( "slice", kind, node.getFlowNodeStats(), clientState );
 * </pre>
 * or, in Hadoop mode, new HadoopFlow( ..., new cascading.flow.planner.FlowStepGraph(), ... ) with a
 * HadoopFlowStep and new HadoopSliceStats( ... ). Sources and sinks are keyed by the name of the
 * head and tail pipes. The step graph passed in decides the shape Flows.getStepGraphFrom returns:
 * process.FlowStepGraph for a plug-in reading the 3.x shape, planner.FlowStepGraph for the 2.x
 * shape. The flow's FlowStats is made at once; the host moves it with its mark methods and tells the
 * listeners with the fire methods.
 */
public abstract class Flow
  {
  private final String id = Util.createUniqueID();
  private final Map<Object, Object> properties;
  private final String name;
  private final Object config;
  private final String platform;
  private final Map<String, Tap> sources;
  private final Map<String, Tap> sinks;
  final FlowElementGraph elementGraph;
  final Graph<FlowStep, ?> stepGraph;
  private final FlowStats flowStats;
  private final List<FlowListener> listeners = new ArrayList<FlowListener>();

  protected Flow( Map<Object, Object> properties, String name, Object config, String platform, Map<String, Tap> sources, Map<String, Tap> sinks, Graph<FlowStep, ?> stepGraph, ClientState clientState, Pipe... tails )
    {
    this.properties = properties;
    this.name = name;
    this.config = config;
    this.platform = platform;
    this.sources = sources;
    this.sinks = sinks;
    this.elementGraph = new FlowElementGraph( sources, sinks, tails );
    this.stepGraph = stepGraph;
    this.flowStats = new FlowStats( this, clientState );
    }

  public String getID()
    {
    return id;
    }

  public String getName()
    {
    return name;
    }

  /** The stand-in's flows have no tags. */
  public String getTags()
    {
    return null;
    }

  /** The stand-in's flows belong to no cascade. */
  public String getCascadeID()
    {
    return null;
    }

  /** The platform config built from the properties. */
  public Object getConfig()
    {
    return config;
    }

  public Map<Object, Object> getConfigAsProperties()
    {
    return properties;
    }

  public Map<String, Tap> getSources()
    {
    return sources;
    }

  public Map<String, Tap> getSinks()
    {
    return sinks;
    }

  public Tap getSource( String name )
    {
    return sources.get( name );
    }

  public Tap getSink( String name )
    {
    return sinks.get( name );
    }

  /**
   * This is always empty in the stub, whereas Cascading returns the traps the flow was connected
   * with.
   */
  public Map<String, Tap> getTraps()
    {
    return Collections.emptyMap();
    }

  /**
   * This is always empty in the stub, whereas Cascading returns the flow's checkpoint taps.
   */
  public Map<String, Tap> getCheckpoints()
    {
    return Collections.emptyMap();
    }

  public List<FlowStep> getFlowSteps()
    {
    return new ArrayList<FlowStep>( stepGraph.vertexSet() );
    }

  public FlowStats getFlowStats()
    {
    return flowStats;
    }

  public abstract boolean stepsAreLocal();

  public PlannerInfo getPlannerInfo()
    {
    return new PlannerInfo( platform );
    }

  public PlatformInfo getPlatformInfo()
    {
    return new PlatformInfo( platform );
    }

  public void addListener( FlowListener listener )
    {
    listeners.add( listener );
    }

  public void fireOnStarting()
    {
    for( FlowListener listener : new ArrayList<FlowListener>( listeners ) )
      listener.onStarting( this );
    }

  public void fireOnStopping()
    {
    for( FlowListener listener : new ArrayList<FlowListener>( listeners ) )
      listener.onStopping( this );
    }

  public void fireOnCompleted()
    {
    for( FlowListener listener : new ArrayList<FlowListener>( listeners ) )
      listener.onCompleted( this );
    }

  /** Returns true when a listener handled the throwable; the host would rethrow it otherwise. */
  public boolean fireOnThrowable( Throwable throwable )
    {
    boolean handled = false;

    for( FlowListener listener : new ArrayList<FlowListener>( listeners ) )
      handled |= listener.onThrowable( this, throwable );

    return handled;
    }
  }
