package driven.management.meta;

import driven.DrivenException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the meta classes. Each stored attribute is a public field of a meta class; a name with
 * '.' or ':' separators maps to the camel-case field, e.g. "parents.type" to parentsType and
 * "pendingTime:startTime" to pendingTimeStartTime.
 */
public abstract class MetaBase
  {
  /**
   * Ties the name to the given meta classes and returns it unchanged: every class must carry the
   * field the name maps to, or DrivenException is thrown.
   */
  @SafeVarargs
  public static String createMetaMapping( String name, Class<? extends MetaBase>... classes )
    {
    for( Class<? extends MetaBase> type : classes )
      {
      // A name without a matching field fails here, when the mapping is created, rather than later
      // during validate.
      if( findField( type, name ) == null )
        throw new DrivenException( "meta class " + type.getName() + " has no field for: " + name );
      }

    return name;
    }

  /**
   * Returns the value unchanged if the name maps to a field of this meta class and the value is
   * non-null or the field is marked {@link NullAllowed}; throws DrivenException otherwise.
   */
  public Object validate( String attribName, Object val )
    {
    Field field = findField( getClass(), attribName );

    if( field == null )
      throw new DrivenException( "unknown attribute: " + attribName + ", for: " + getClass().getSimpleName() );

    // Only null is checked here. The value's type is not compared with the field's type.
    if( val == null && !field.isAnnotationPresent( NullAllowed.class ) )
      throw new DrivenException( "null not allowed for attribute: " + attribName + ", for: " + getClass().getSimpleName() );

    return val;
    }

  private static Field findField( Class type, String name )
    {
    try
      {
      // getField finds public fields only, including inherited ones.
      Field field = type.getField( toFieldName( name ) );

      // Static fields, such as the mapping constants, are not attributes.
      if( Modifier.isStatic( field.getModifiers() ) )
        return null;

      return field;
      }
    catch( NoSuchFieldException exception )
      {
      return null;
      }
    }

  private static String toFieldName( String name )
    {
    StringBuilder builder = new StringBuilder( name.length() );
    boolean upper = false;

    for( int i = 0; i < name.length(); i++ )
      {
      char c = name.charAt( i );

      // A separator is dropped and the next character is upper-cased. "a..b" gives "aB", and a
      // trailing separator simply vanishes.
      if( c == '.' || c == ':' )
        {
        upper = true;
        continue;
        }

      builder.append( upper ? Character.toUpperCase( c ) : c );
      upper = false;
      }

    return builder.toString();
    }
  }
