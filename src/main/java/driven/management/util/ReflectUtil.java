package driven.management.util;

import driven.DrivenException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection helpers for host classes and members that may be absent from a given host version.
 * The "IfExists" members return null when the class member is missing.
 */
public class ReflectUtil
  {
  private static final Logger LOG = LoggerFactory.getLogger( ReflectUtil.class );

  /**
   * Instantiates the named class through its no-arg constructor; null if it cannot be loaded or
   * instantiated.
   */
  public static <T> T newInstance( ClassLoader classLoader, String className )
    {
    try
      {
      // A null loader falls back to the loader of ReflectUtil.
      if( classLoader == null )
        classLoader = ReflectUtil.class.getClassLoader();

      // Initializes the class, so its static initializers run here.
      Class<?> type = Class.forName( className, true, classLoader );

      return (T) type.getDeclaredConstructor().newInstance();
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      LOG.debug( "unable to instantiate {}: {}", className, throwable.toString() );

      return null;
      }
    }

  /**
   * Instantiates the named class through the first public constructor that accepts the given
   * arguments; any failure is thrown as a DrivenException.
   */
  public static <T> T newInstance( String className, Object... args )
    {
    try
      {
      Class<?> type = Class.forName( className );

      // Only public constructors are tried, in the order reflection returns them, so with several
      // matches which one runs is not fixed.
      for( Constructor<?> constructor : type.getConstructors() )
        {
        if( accepts( constructor.getParameterTypes(), args ) )
          return (T) constructor.newInstance( args );
        }

      throw new NoSuchMethodException( "no constructor of " + className + " accepts the given arguments" );
      }
    catch( InvocationTargetException exception )
      {
      // The constructor's own exception is thrown rather than the reflective wrapper.
      throw unchecked( exception.getCause() );
      }
    catch( Exception exception )
      {
      throw unchecked( exception );
      }
    }

  private static boolean accepts( Class<?>[] types, Object[] args )
    {
    if( types.length != args.length )
      return false;

    for( int i = 0; i < types.length; i++ )
      {
      // A null argument fits any reference parameter but no primitive one. A boxed argument never
      // fits a primitive parameter, as isInstance on int.class is always false: an Integer does
      // not match an int constructor.
      if( args[ i ] == null ? types[ i ].isPrimitive() : !types[ i ].isInstance( args[ i ] ) )
        return false;
      }

    return true;
    }

  public static boolean canLoad( String className )
    {
    return canLoad( ReflectUtil.class.getClassLoader(), className );
    }

  /**
   * True when the class is found by the given loader; the class is not initialized.
   */
  public static boolean canLoad( ClassLoader classLoader, String className )
    {
    try
      {
      // With initialize false, static initializers do not run.
      Class.forName( className, false, classLoader );

      return true;
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      return false;
      }
    }

  /**
   * Null when the class cannot be loaded.
   */
  public static Class loadClass( String className )
    {
    try
      {
      // Uses ReflectUtil's own class loader and initializes the class.
      return Class.forName( className );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      LOG.debug( "unable to load {}: {}", className, throwable.toString() );

      return null;
      }
    }

  /**
   * Void.class when the class cannot be loaded, so isAssignableFrom checks simply fail.
   */
  public static Class loadClassOrVoid( String className )
    {
    Class type = loadClass( className );

    return type == null ? Void.class : type;
    }

  /**
   * Calls the named no-argument method; null when the object has no such method. A failure
   * inside the method is rethrown unchecked.
   */
  public static <R> R invokeInstanceMethodIfExists( Object object, String methodName )
    {
    // A null object throws NullPointerException here. Only no-argument methods are found.
    Method method = findMethod( object.getClass(), methodName );

    if( method == null )
      return null;

    return (R) invoke( method, object, new Object[ 0 ] );
    }

  /**
   * Returns the first non-null result of the named no-argument methods, tried in order.
   */
  public static Object invokeInstanceMethodTillResult( Object object, String... methodNames )
    {
    for( String methodName : methodNames )
      {
      Object result = invokeInstanceMethodIfExists( object, methodName );

      // A method that returns null is passed over the same as one that does not exist.
      if( result != null )
        return result;
      }

    return null;
    }

  /**
   * Calls the named static method with the given parameter types; null when it does not exist.
   */
  public static Object invokeStaticMethodIfExists( Class type, String methodName, Object[] args, Class[] parameterTypes )
    {
    Method method;

    try
      {
      // Public methods only, including inherited ones. The length of args must match
      // parameterTypes.
      method = type.getMethod( methodName, parameterTypes );
      }
    catch( NoSuchMethodException exception )
      {
      return null;
      }

    return invoke( method, null, args );
    }

  private static Method findMethod( Class<?> type, String methodName )
    {
    try
      {
      return type.getMethod( methodName );
      }
    catch( NoSuchMethodException exception )
      {
      // fall through to non-public methods
      }

    // Walks from the class upward, so a subclass's declared method hides a superclass one of the
    // same name. Interfaces are not searched here.
    for( Class<?> current = type; current != null; current = current.getSuperclass() )
      {
      try
        {
        return current.getDeclaredMethod( methodName );
        }
      catch( NoSuchMethodException exception )
        {
        // try the superclass
        }
      }

    return null;
    }

  private static Object invoke( Method method, Object object, Object[] args )
    {
    try
      {
      // canAccess takes null for a static method. A setAccessible failure is a RuntimeException
      // and is rethrown as it is.
      if( !method.canAccess( object ) )
        method.setAccessible( true );

      return method.invoke( object, args );
      }
    catch( InvocationTargetException exception )
      {
      throw unchecked( exception.getCause() );
      }
    catch( Exception exception )
      {
      throw unchecked( exception );
      }
    }

  /**
   * Reads the named field, declared on the object's class or a superclass; null when there is no
   * such field. Other failures are thrown as a DrivenException.
   */
  public static <R> R returnInstanceFieldIfExists( Object object, String fieldName )
    {
    Field field = findField( object.getClass(), fieldName );

    if( field == null )
      return null;

    try
      {
      field.setAccessible( true );

      return (R) field.get( object );
      }
    catch( Exception exception )
      {
      throw unchecked( exception );
      }
    }

  /**
   * As returnInstanceFieldIfExists, but any failure gives null.
   */
  public static <R> R returnInstanceFieldIfExistsSafe( Object object, String fieldName )
    {
    try
      {
      return returnInstanceFieldIfExists( object, fieldName );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      LOG.debug( "unable to read field {}: {}", fieldName, throwable.toString() );

      return null;
      }
    }

  /**
   * Sets the named field if it exists; any failure is logged at debug level and ignored.
   */
  public static void setInstanceFieldIfExistsSafe( Object object, String fieldName, Object value )
    {
    try
      {
      Field field = findField( object.getClass(), fieldName );

      if( field == null )
        return;

      field.setAccessible( true );
      field.set( object, value );
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );
      LOG.debug( "unable to set field {}: {}", fieldName, throwable.toString() );
      }
    }

  private static Field findField( Class<?> type, String fieldName )
    {
    // Nearest class first, so a subclass field shadows a same-named superclass field.
    for( Class<?> current = type; current != null; current = current.getSuperclass() )
      {
      try
        {
        return current.getDeclaredField( fieldName );
        }
      catch( NoSuchFieldException exception )
        {
        // try the superclass
        }
      }

    return null;
    }

  /**
   * The path of the jar the class was loaded from, or null when it was not loaded from a jar.
   */
  public static String findContainingJar( Class<?> type )
    {
    ClassLoader classLoader = type.getClassLoader();
    String resource = type.getName().replace( '.', '/' ) + ".class";
    // Bootstrap classes have a null loader and are looked up as system resources.
    URL url = classLoader == null ? ClassLoader.getSystemResource( resource ) : classLoader.getResource( resource );

    if( url == null || !"jar".equals( url.getProtocol() ) )
      return null;

    String path = url.getPath();

    if( path.startsWith( "file:" ) )
      path = path.substring( "file:".length() );

    // "jar:file:/opt/a%20b.jar!/x/Y.class" has the path "file:/opt/a%20b.jar!/x/Y.class", giving
    // "/opt/a b.jar". URLDecoder also turns '+' into a space.
    return URLDecoder.decode( path.substring( 0, path.indexOf( '!' ) ), StandardCharsets.UTF_8 );
    }

  private static RuntimeException unchecked( Throwable throwable )
    {
    // Errors are thrown right here. Other throwables are returned so callers can write "throw
    // unchecked(...)".
    if( throwable instanceof Error )
      throw (Error) throwable;

    if( throwable instanceof RuntimeException )
      return (RuntimeException) throwable;

    return new DrivenException( throwable );
    }
  }
