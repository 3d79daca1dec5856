/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.management;

import cascading.CascadingException;

public class DocumentServiceException extends CascadingException
  {
  public DocumentServiceException( String message )
    {
    super( message );
    }
  }
