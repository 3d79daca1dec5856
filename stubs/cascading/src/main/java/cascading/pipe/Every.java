/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.pipe;

import cascading.operation.Operation;
import cascading.tuple.Fields;

/** Only the shape the plug-in reads; the stand-in has no grouping, so no Every is built. */
public abstract class Every extends Operator
  {
  protected Every( Pipe previous, Fields argumentSelector, Operation operation, Fields outputSelector )
    {
    super( previous, argumentSelector, operation, outputSelector );
    }

  public abstract boolean isAggregator();

  public abstract boolean isBuffer();

  public abstract boolean isGroupAssertion();
  }
