/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.pipe;

import cascading.operation.Operation;
import cascading.tuple.Fields;

/** A pipe applying an operation to the argument fields, keeping the output selector's fields. */
public abstract class Operator extends Pipe
  {
  private final Fields argumentSelector;
  private final Operation operation;
  private final Fields outputSelector;

  protected Operator( Pipe previous, Fields argumentSelector, Operation operation, Fields outputSelector )
    {
    super( previous.getName(), previous );
    this.argumentSelector = argumentSelector;
    this.operation = operation;
    this.outputSelector = outputSelector;
    }

  public Operation getOperation()
    {
    return operation;
    }

  public Fields getArgumentSelector()
    {
    return argumentSelector;
    }

  public Fields getOutputSelector()
    {
    return outputSelector;
    }
  }
