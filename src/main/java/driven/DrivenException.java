package driven;

/**
 * Unchecked failure of the plugin, thrown where callers declare no checked exceptions.
 */
public class DrivenException extends RuntimeException
  {
  public DrivenException( String message )
    {
    super( message );
    }

  /**
   * Wraps a checked cause so it can pass through methods that declare none.
   */
  public DrivenException( Throwable cause )
    {
    super( cause );
    }
  }
