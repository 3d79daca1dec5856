/*
 * Unchecked exception that carries an underlying reflection failure as its cause.
 */
package driven.joptsimple.internal;

public class ReflectionException
  extends RuntimeException {
    private static final long serialVersionUID = -2L;

    ReflectionException( Throwable cause ) {
        super( cause );
    }
}
