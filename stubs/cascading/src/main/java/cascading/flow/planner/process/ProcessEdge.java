/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner.process;

import cascading.util.Util;

import java.util.Collections;
import java.util.Map;

/** An edge of a step or node graph (3.x shape), from one process (step or node) to another, by their ids. */
public class ProcessEdge
  {
  private final String id = Util.createUniqueID();
  private final String sourceProcessID;
  private final String sinkProcessID;

  public ProcessEdge( String sourceProcessID, String sinkProcessID )
    {
    this.sourceProcessID = sourceProcessID;
    this.sinkProcessID = sinkProcessID;
    }

  public String getID()
    {
    return id;
    }

  public String getSourceProcessID()
    {
    return sourceProcessID;
    }

  public String getSinkProcessID()
    {
    return sinkProcessID;
    }

  /** The stand-in keeps no edge annotations. */
  public Map<String, String> getEdgeAnnotations()
    {
    return Collections.emptyMap();
    }
  }
