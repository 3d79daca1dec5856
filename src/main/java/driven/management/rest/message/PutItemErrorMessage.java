/*
 * An error message for a failed item put that records the key, the document type and the class
 * name of the object involved instead of the object itself. It can only be made through build,
 * because the constructor is private. The app id and throwable go to ErrorMessage.
 */
package driven.management.rest.message;

public class PutItemErrorMessage extends ErrorMessage
  {
  public static final String NO_OBJECT_PROVIDED_MESSAGE = "NoObjectProvided";

  protected final String key;
  protected final String cascadingDocumentType;
  protected final String objectName;

  private PutItemErrorMessage( String pluginVersion, String key, String cascadingDocumentType, String objectName, String appId, Throwable throwable )
    {
    // Passes an empty string as the superclass's third argument; the throwable and throwableClass
    // read by the getters below are inherited fields.
    super( pluginVersion, appId, "", throwable );
    this.key = key;
    this.cascadingDocumentType = cascadingDocumentType;
    this.objectName = objectName;
    }

  public String getKey()
    {
    return key;
    }

  public String getCascadingDocumentType()
    {
    return cascadingDocumentType;
    }

  public String getObjectName()
    {
    return objectName;
    }

  public Throwable getThrowable()
    {
    return throwable;
    }

  public String getThrowableClass()
    {
    return throwableClass;
    }

  /**
   * A null object is recorded as NO_OBJECT_PROVIDED_MESSAGE; otherwise the runtime class name is
   * kept, so a HashMap gives "java.util.HashMap".
   */
  public static PutItemErrorMessage build( String pluginVersion, String key, String cascadingDocumentType, Object object, String appId, Throwable throwable )
    {
    String objectName;
    if( object != null )
      objectName = object.getClass().getName();
    else
      objectName = NO_OBJECT_PROVIDED_MESSAGE;

    return new PutItemErrorMessage( pluginVersion, key, cascadingDocumentType, objectName, appId, throwable );
    }
  }
