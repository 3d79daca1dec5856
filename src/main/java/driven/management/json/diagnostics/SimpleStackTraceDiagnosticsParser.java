/*
 * Serves the DiagnosticsParser getters from the four-slot array that ExceptionTraceUtil.parse
 * builds from the flattened trace at construction. Each getter returns a fixed index, which is
 * null when parsing found nothing for it.
 */
package driven.management.json.diagnostics;

public class SimpleStackTraceDiagnosticsParser extends DiagnosticsParser
  {
  final private String[] extractedStrings;

  protected SimpleStackTraceDiagnosticsParser( String[] diagnostics, String flattenedString )
    {
    super( diagnostics );
    this.extractedStrings = ExceptionTraceUtil.parse( flattenedString );
    }

  @Override
  public String getBranchName()
    {
    return extractedStrings[ 0 ];
    }

  @Override
  public String getPipeLocation()
    {
    return extractedStrings[ 1 ];
    }

  @Override
  public String getFailureCause()
    {
    return extractedStrings[ 2 ];
    }

  @Override
  public String getFailedMethodLocation()
    {
    return extractedStrings[ 3 ];
    }
  }
