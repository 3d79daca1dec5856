package driven.management.rest.message;

/**
 * Error report for a failure before any document type was known; the message says what failed.
 */
public class ProcessingErrorMessage extends ErrorMessage
  {
  public ProcessingErrorMessage( String pluginVersion, String appId, String message, Throwable throwable )
    {
    super( pluginVersion, appId, message, throwable );
    }

  /**
   * These getters put the throwable and its class name into the serialized message; both are null
   * when none was given.
   */
  public Throwable getThrowable()
    {
    return throwable;
    }

  public String getThrowableClass()
    {
    return throwableClass;
    }
  }
