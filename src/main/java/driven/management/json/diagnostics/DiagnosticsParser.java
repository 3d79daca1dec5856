package driven.management.json.diagnostics;

/**
 * Extracts failure details from diagnostics, the lines or entries of a failure trace.
 */
public abstract class DiagnosticsParser
  {
  protected final String[] diagnostics;

  protected DiagnosticsParser( String[] diagnostics )
    {
    // The array given is kept as it is, not copied.
    this.diagnostics = diagnostics;
    }

  /**
   * Joins the entries with newlines into one trace, so each stack frame starts its own line, and
   * parses it into the branch name, pipe location, failure cause and failed method.
   */
  public static Diagnostics parse( String[] diagnostics )
    {
    StringBuilder flattened = new StringBuilder();

    // An empty array gives an empty trace, and a null array throws NullPointerException.
    for( int i = 0; i < diagnostics.length; i++ )
      {
      if( i != 0 )
        flattened.append( '\n' );

      flattened.append( diagnostics[ i ] );
      }

    // The parser receives the raw entries as well as the joined trace.
    DiagnosticsParser parser = new SimpleStackTraceDiagnosticsParser( diagnostics, flattened.toString() );

    Diagnostics result = new Diagnostics();

    // Each getter is called once per parse. This class does not cache anything across parses.
    result.branchName = parser.getBranchName();
    result.pipeLocation = parser.getPipeLocation();
    result.failureCause = parser.getFailureCause();
    result.failedMethodLocation = parser.getFailedMethodLocation();

    return result;
    }

  public abstract String getBranchName();

  public abstract String getPipeLocation();

  public abstract String getFailureCause();

  public abstract String getFailedMethodLocation();
  }
