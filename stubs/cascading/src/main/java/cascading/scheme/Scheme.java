/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.scheme;

import cascading.tuple.Fields;

/** The fields a tap reads and writes, e.g. new Scheme( new Fields( "line" ), new Fields( "line" ) ). */
public class Scheme
  {
  private final Fields sourceFields;
  private final Fields sinkFields;

  public Scheme( Fields sourceFields, Fields sinkFields )
    {
    this.sourceFields = sourceFields;
    this.sinkFields = sinkFields;
    }

  public Fields getSourceFields()
    {
    return sourceFields;
    }

  public Fields getSinkFields()
    {
    return sinkFields;
    }
  }
