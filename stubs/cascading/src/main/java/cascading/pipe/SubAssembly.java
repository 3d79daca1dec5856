/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.pipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A pipe made of other pipes; subclasses hand their tail pipes to setTails. */
public abstract class SubAssembly extends Pipe
  {
  private Pipe[] tails = new Pipe[ 0 ]; // read by the plug-in by name

  protected void setTails( Pipe... tails )
    {
    this.tails = tails;

    for( Pipe tail : tails )
      tail.parent = this;
    }

  /** Replaces every sub-assembly in the given pipes by its tails, recursively. */
  public static Pipe[] unwind( Pipe... pipes )
    {
    List<Pipe> unwound = new ArrayList<Pipe>();

    for( Pipe pipe : pipes )
      {
      if( pipe instanceof SubAssembly )
        Collections.addAll( unwound, unwind( ( (SubAssembly) pipe ).tails ) );
      else
        unwound.add( pipe );
      }

    return unwound.toArray( new Pipe[ 0 ] );
    }
  }
