/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading;

public class CascadingException extends RuntimeException
  {
  public CascadingException( String message )
    {
    super( message );
    }

  public CascadingException( String message, Throwable cause )
    {
    super( message, cause );
    }
  }
