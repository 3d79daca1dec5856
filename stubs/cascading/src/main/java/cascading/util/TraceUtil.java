/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.util;

import cascading.flow.FlowElement;

public class TraceUtil
  {
  /** Prefixes the message with the element's trace, the place in user code where it was created. */
  public static String formatTrace( FlowElement element, String message )
    {
    if( element == null || element.getTrace() == null )
      return message;

    return "[" + element.getTrace() + "] " + message;
    }

  /** The first stack frame outside the host's packages: where the calling element was created. */
  public static String captureTrace()
    {
    for( StackTraceElement element : new Throwable().getStackTrace() )
      {
      if( !element.getClassName().startsWith( "cascading." ) )
        return element.toString();
      }

    return null;
    }
  }
