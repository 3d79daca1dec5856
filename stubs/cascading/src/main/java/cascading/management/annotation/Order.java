/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.management.annotation;

public enum Order
  {
    DECLARED, ALPHABETICAL, GIVEN
  }
