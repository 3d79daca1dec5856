/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.util;

import cascading.flow.FlowElement;

import java.lang.reflect.Method;
import java.util.UUID;

public class Util
  {
  public static String join( String delimiter, String... strings )
    {
    return String.join( delimiter, strings );
    }

  public static String join( Iterable<?> items, String delimiter )
    {
    StringBuilder builder = new StringBuilder();

    for( Object item : items )
      {
      if( builder.length() != 0 )
        builder.append( delimiter );

      builder.append( item );
      }

    return builder.toString();
    }

  public static boolean isEmpty( String string )
    {
    return string == null || string.isEmpty();
    }

  public static String formatTrace( FlowElement element, String message )
    {
    return TraceUtil.formatTrace( element, message );
    }

  /** Calls a public method by name; null when the method is missing or fails. */
  public static Object invokeInstanceMethodSafe( Object target, String methodName, Object[] arguments, Class[] parameterTypes )
    {
    try
      {
      Method method = target.getClass().getMethod( methodName, parameterTypes == null ? new Class[ 0 ] : parameterTypes );

      return method.invoke( target, arguments == null ? new Object[ 0 ] : arguments );
      }
    catch( Exception exception )
      {
      return null;
      }
    }

  /** A new 32 character hex id, as the host gives its flows, steps, nodes and taps. */
  public static String createUniqueID()
    {
    return UUID.randomUUID().toString().replace( "-", "" ).toUpperCase();
    }
  }
