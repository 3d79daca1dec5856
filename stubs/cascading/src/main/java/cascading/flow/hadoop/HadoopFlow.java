/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.hadoop;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.pipe.Pipe;
import cascading.tap.Tap;

import java.util.Map;

import org.apache.hadoop.mapred.JobConf;
import org.jgrapht.Graph;

/**
 * A flow in Hadoop mode; its config is a JobConf holding the properties. Use Hfs taps and
 * HadoopFlowSteps. See Flow for the assembly.
 */
public class HadoopFlow extends Flow
  {
  public HadoopFlow( Map<Object, Object> properties, String name, Map<String, Tap> sources, Map<String, Tap> sinks, Graph<FlowStep, ?> stepGraph, ClientState clientState, Pipe... tails )
    {
    super( properties, name, toConfig( properties ), "hadoop", sources, sinks, stepGraph, clientState, tails );
    }

  private static JobConf toConfig( Map<Object, Object> properties )
    {
    JobConf config = new JobConf();

    for( Map.Entry<Object, Object> entry : properties.entrySet() )
      config.set( String.valueOf( entry.getKey() ), String.valueOf( entry.getValue() ) );

    return config;
    }

  /** True when the JobConf names the local job runner. */
  @Override
  public boolean stepsAreLocal()
    {
    return "local".equals( ( (JobConf) getConfig() ).get( "mapred.job.tracker", "local" ) );
    }
  }
