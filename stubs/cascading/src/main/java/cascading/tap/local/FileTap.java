/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.tap.local;

import cascading.scheme.Scheme;
import cascading.tap.Tap;

/** A local file or directory, e.g. new FileTap( scheme, "input.txt" ); used in local mode. */
public class FileTap extends Tap
  {
  public FileTap( Scheme scheme, String path )
    {
    super( scheme, path );
    }
  }
