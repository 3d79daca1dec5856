package driven.management.json.diagnostics;

/**
 * The failure details parsed from a trace; each field is null when not found.
 */
public class Diagnostics
  {
  /**
   * All fields are public and are set directly by DiagnosticsParser.parse.
   */
  public String branchName;
  public String pipeLocation;
  public String failureCause;
  public String failedMethodLocation;
  }
