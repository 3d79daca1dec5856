/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.tuple;

import java.util.Arrays;
import java.util.Iterator;

/** Field names (or positions), e.g. new Fields( "line" ). */
public class Fields implements Iterable<Comparable>
  {
  private final Comparable[] fields;

  public Fields( Comparable... fields )
    {
    this.fields = fields;
    }

  /** Fields without names stand for an unknown set. */
  public boolean isDefined()
    {
    return fields.length != 0;
    }

  /** Read by the plug-in through reflection; the stand-in keeps no comparators. */
  public boolean hasComparators()
    {
    return false;
    }

  @Override
  public Iterator<Comparable> iterator()
    {
    return Arrays.asList( fields ).iterator();
    }

  @Override
  public String toString()
    {
    return isDefined() ? Arrays.toString( fields ) : "UNKNOWN";
    }
  }
