/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.management.annotation;

/** Rewrites a property value for the given visibility; implementations need a public no-arg constructor. */
public interface Sanitizer
  {
  String apply( Visibility visibility, String value );
  }
