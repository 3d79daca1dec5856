/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.local;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.pipe.Pipe;
import cascading.tap.Tap;

import java.util.Map;
import java.util.Properties;

import org.jgrapht.Graph;

/** A flow run in this JVM; its config is a Properties copy of the properties. See Flow for the assembly. */
public class LocalFlow extends Flow
  {
  public LocalFlow( Map<Object, Object> properties, String name, Map<String, Tap> sources, Map<String, Tap> sinks, Graph<FlowStep, ?> stepGraph, ClientState clientState, Pipe... tails )
    {
    super( properties, name, toConfig( properties ), "local", sources, sinks, stepGraph, clientState, tails );
    }

  private static Properties toConfig( Map<Object, Object> properties )
    {
    Properties config = new Properties();
    config.putAll( properties );

    return config;
    }

  @Override
  public boolean stepsAreLocal()
    {
    return true;
    }
  }
