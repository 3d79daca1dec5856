/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.operation;

import cascading.tuple.Fields;

public interface Operation
  {
  Fields getFieldDeclaration();
  }
