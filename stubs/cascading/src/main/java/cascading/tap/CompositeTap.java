/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.tap;

import java.util.Iterator;

/** A tap made of child taps. */
public interface CompositeTap
  {
  Iterator<Tap> getChildTaps();
  }
