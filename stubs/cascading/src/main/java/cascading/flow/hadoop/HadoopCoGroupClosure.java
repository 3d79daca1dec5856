/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.hadoop;

/** Only the counter enum the plug-in reads. */
public class HadoopCoGroupClosure
  {
  public enum Spill
    {
      Num_Tuples_Spilled
    }
  }
