/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.pipe;

import cascading.tuple.Fields;

import java.util.Map;

/** Only the shape the plug-in reads; the stand-in has no grouping or joining, so no Splice is built. */
public abstract class Splice extends Pipe
  {
  /** Position of each incoming branch, by branch name. */
  public abstract Map<String, Integer> getPipePos();

  public abstract boolean isGroupBy();

  public abstract boolean isCoGroup();

  public abstract boolean isMerge();

  public abstract Object getJoiner();

  public abstract int getNumSelfJoins();

  public abstract Fields getDeclaredFields();

  public abstract Map<String, Fields> getKeySelectors();

  public abstract Map<String, Fields> getSortingSelectors();

  public abstract boolean isSortReversed();
  }
