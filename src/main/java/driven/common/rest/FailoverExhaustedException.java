package driven.common.rest;

/**
 * Thrown by FailoverHttpClient when every host has been tried once and all failed.
 */
public class FailoverExhaustedException extends Exception
  {
  /**
   * Checked, so every caller must handle running out of hosts.
   */
  public FailoverExhaustedException( String message, Throwable cause )
    {
    super( message, cause );
    }
  }
