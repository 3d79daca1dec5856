/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.operation;

import cascading.tuple.Fields;
import cascading.util.TraceUtil;

/** Base of user operations: subclass it, e.g. class Upper extends BaseOperation { Upper() { super( new Fields( "line" ) ); } }. */
public abstract class BaseOperation implements Operation
  {
  private final Fields fieldDeclaration;
  private final String trace = TraceUtil.captureTrace();

  protected BaseOperation( Fields fieldDeclaration )
    {
    this.fieldDeclaration = fieldDeclaration;
    }

  @Override
  public Fields getFieldDeclaration()
    {
    return fieldDeclaration;
    }

  public String getTrace()
    {
    return trace;
    }
  }
