/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.pipe;

import cascading.flow.FlowElement;
import cascading.util.TraceUtil;

/**
 * A named branch: new Pipe( "copy" ) starts one, new Each( pipe, ... ) continues it. A head pipe
 * reads from the source tap bound to its name, a tail pipe writes to the sink tap of its name.
 */
public class Pipe implements FlowElement
  {
  private String name;
  private Pipe[] previous = new Pipe[ 0 ];
  private final String trace = TraceUtil.captureTrace();
  Pipe parent; // the enclosing SubAssembly, if any

  protected Pipe()
    {
    }

  public Pipe( String name )
    {
    this.name = name;
    }

  public Pipe( String name, Pipe previous )
    {
    this.name = name;
    this.previous = new Pipe[]{previous};
    }

  public String getName()
    {
    return name;
    }

  public Pipe getParent()
    {
    return parent;
    }

  public Pipe[] getPrevious()
    {
    return previous;
    }

  @Override
  public String getTrace()
    {
    return trace;
    }
  }
