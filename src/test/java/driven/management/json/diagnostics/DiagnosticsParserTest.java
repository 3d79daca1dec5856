/*
 * Passes a stack trace, split into lines, to DiagnosticsParser.parse and checks each field it
 * extracts.
 */
package driven.management.json.diagnostics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DiagnosticsParserTest
  {
  @Test
  public void parsesBranchPipeCauseAndMethod()
    {
    // The first line carries two bracketed groups, the branch name and then the pipe location,
    // ahead of the message; a "Caused by" line follows the top-level frames.
    String[] trace = {
      "cascading.pipe.OperatorException: [wordCount][demo.Main.main(Main.java:12)] operator Each failed executing operation",
      "\tat cascading.flow.stream.FunctionEachStage.receive(FunctionEachStage.java:107)",
      "\tat cascading.flow.stream.SourceStage.map(SourceStage.java:102)",
      "Caused by: java.lang.NumberFormatException: For input string: \"x\"",
      "\tat java.lang.Long.parseLong(Long.java:589)",
      "\t... 4 more"
    };

    Diagnostics diagnostics = DiagnosticsParser.parse( trace );

    // The first bracket group becomes branchName and the second becomes pipeLocation.
    assertEquals( "wordCount", diagnostics.branchName );
    assertEquals( "demo.Main.main(Main.java:12)", diagnostics.pipeLocation );
    // the first cause and the frame below it replace the top-level message and frame
    assertEquals( "java.lang.NumberFormatException: For input string: \"x\"", diagnostics.failureCause );
    assertEquals( "java.lang.Long.parseLong(Long.java:589)", diagnostics.failedMethodLocation );
    }
  }
