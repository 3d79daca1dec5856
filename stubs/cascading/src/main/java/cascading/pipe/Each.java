/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.pipe;

import cascading.operation.Operation;
import cascading.tuple.Fields;

/**
 * Applies its operation to each tuple, e.g.
 * new Each( new Pipe( "copy" ), new Fields( "line" ), new Upper(), new Fields( "line" ) ).
 * In the stand-in every Each applies its operation as a function.
 */
public class Each extends Operator
  {
  public Each( Pipe previous, Fields argumentSelector, Operation operation, Fields outputSelector )
    {
    super( previous, argumentSelector, operation, outputSelector );
    }

  public boolean isFunction()
    {
    return true;
    }

  public boolean isFilter()
    {
    return false;
    }

  public boolean isValueAssertion()
    {
    return false;
    }
  }
