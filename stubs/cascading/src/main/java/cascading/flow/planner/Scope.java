/* Stand-in for the host framework's API (cascading.*): just what the plug-in calls; not the host itself. */
package cascading.flow.planner;

import cascading.tuple.Fields;

/**
 * An edge of an element graph, named after the branch it carries. The stand-in resolves no fields,
 * so the field getters return null.
 */
public class Scope
  {
  private final String name;

  public Scope( String name )
    {
    this.name = name;
    }

  public String getName()
    {
    return name;
    }

  public boolean isEvery()
    {
    return false;
    }

  public Fields getArgumentsSelector()
    {
    return null;
    }

  public Fields getArgumentsDeclarator()
    {
    return null;
    }

  public Fields getOutGroupingFields()
    {
    return null;
    }

  public Fields getOutValuesFields()
    {
    return null;
    }
  }
