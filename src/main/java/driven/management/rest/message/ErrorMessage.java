/*
 * Holds an error report whose plugin version, app id, message and throwable are all fixed at
 * construction. It also keeps the throwable's class name as a plain string.
 */
package driven.management.rest.message;

/**
 * An error report sent to the server as a "DrivenPluginErrorMessage" document; serialized from its
 * getters.
 */
public abstract class ErrorMessage
  {
  protected final String pluginVersion;
  protected final String appId;
  protected final String message;
  protected final Throwable throwable;
  protected final String throwableClass;

  protected ErrorMessage( String pluginVersion, String appId, String message, Throwable throwable )
    {
    this.pluginVersion = pluginVersion;
    this.appId = appId;
    this.message = message;
    this.throwable = throwable;
    // Stays null when no throwable is given, so callers need not check the throwable first.
    this.throwableClass = throwable == null ? null : throwable.getClass().getName();
    }

  /**
   * This class has no getter for throwable or throwableClass; a subclass such as
   * ProcessingErrorMessage adds them.
   */
  public String getPluginVersion()
    {
    return pluginVersion;
    }

  public String getAppId()
    {
    return appId;
    }

  public String getMessage()
    {
    return message;
    }
  }
