/*
 * The base of the scope metadata classes. It holds a raw attribute map beside typed public fields
 * that subclasses extend. The getters read a value from the map, pass it through validate, which
 * subclasses override, and then cast it to the requested type.
 */
package driven.management.scope;

import driven.management.meta.MetaBase;
import driven.management.meta.NullAllowed;
import driven.search.SearchType;
import driven.search.Searchable;

import java.util.List;
import java.util.Map;

public class ScopeMeta extends MetaBase
  {
  /**
   * May be null when a subclass's no-argument constructor is used, which makes every getter below
   * throw.
   */
  public final Map objMap;

  @Searchable
  @NullAllowed
  public String name;

  public String id;

  @Searchable
  public String type;

  @Searchable
  @NullAllowed
  public String owner;

  @Searchable( type = SearchType.Duration )
  public Number duration;

  public String status;

  @Searchable
  @NullAllowed
  public String tags;

  @Searchable
  @NullAllowed
  public String domainTags;

  @NullAllowed
  public Boolean finished;

  @Searchable( type = SearchType.DateTime )
  @NullAllowed
  public Number pendingTime;

  @Searchable( type = SearchType.DateTime )
  @NullAllowed
  public Number startTime;

  @Searchable( type = SearchType.DateTime )
  @NullAllowed
  public Number submitTime;

  @Searchable( type = SearchType.DateTime )
  @NullAllowed
  public Number runTime;

  @Searchable( type = SearchType.DateTime )
  @NullAllowed
  public Number finishedTime;

  @NullAllowed
  public Number statusTime;

  @NullAllowed
  public Object throwable;

  public ScopeMeta( Map objMap )
    {
    this.objMap = objMap;
    }

  public String getStringAttribute( String attribName )
    {
    // A value that validate returns as something other than a String throws ClassCastException
    // here.
    return (String) validate( attribName, objMap.get( attribName ) );
    }

  public List<String> getStringListAttribute( String attribName )
    {
    // The cast is unchecked, so a list holding non-strings fails only when an element is later
    // used as a String.
    return (List<String>) validate( attribName, objMap.get( attribName ) );
    }

  public long getLongAttribute( String attribName, long defaultIfNull )
    {
    Object o = objMap.get( attribName );

    // A missing or null value returns the default before validate runs, so a missing "duration"
    // with default -1 gives -1; an Integer 42 gives 42L through longValue.
    if( o == null )
      return defaultIfNull;

    return ( (Number) validate( attribName, o ) ).longValue();
    }
  }
