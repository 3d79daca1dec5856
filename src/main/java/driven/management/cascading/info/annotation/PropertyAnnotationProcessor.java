/*
 * Reads Cascading @Property annotations off an object by reflection and turns each one into a
 * PropertyInstance held in a PropertyCollection. getPropertyCollection walks the object's classes
 * from the topmost superclass below Object down to its runtime class. Each class with a
 * @PropertyOrder replaces the collection's sorter, so the most derived one wins. Values are read
 * reflectively and converted to string lists, and description, sanitizer and configured-key
 * annotations fill in the rest. If the Property annotation class cannot be loaded, every entry
 * point returns empty or null.
 */
package driven.management.cascading.info.annotation;

import cascading.CascadingException;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyConfigured;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.PropertyOrder;
import cascading.management.annotation.PropertyRegexSanitizer;
import cascading.management.annotation.PropertySanitizer;

import driven.DrivenException;
import driven.com.google.common.collect.Lists;
import driven.management.util.ReflectUtil;
import driven.management.util.ThrowableUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Class that processes annotations found on Cascading component instances. {@link cascading.management.annotation.Property}
 * annotations are read from public methods and public fields, a {@link cascading.management.annotation.PropertyOrder}
 * from the class.
 */
public class PropertyAnnotationProcessor
  {
  /**
   * Used to determine whether the Cascading version in use supports annotations. This field remains null if
   * the annotation does not exist.
   */
  static Class<Annotation> PROPERTY_INFO = null;

  static
    {
    try
      {
      // The unchecked cast holds because Class.forName returns the annotation type itself; on
      // ClassNotFoundException the field stays null.
      PROPERTY_INFO = (Class<Annotation>) Class.forName( "cascading.management.annotation.Property" );
      }
    catch( ClassNotFoundException exception )
      {
      // do nothing
      }
    }

  /**
   * Both process and getPropertyCollection consult this gate before touching any annotation types.
   */
  public static boolean cascadingVersionSupportsAnnotations()
    {
    return PROPERTY_INFO != null;
    }

  /**
   * Fetches {@link cascading.management.annotation.Property} found on the given object.
   * <p/>
   * If the object is null, or the Cascading in use does not support annotation, an empty List will be returned.
   *
   * @param object any object
   * @return a List of {@link PropertyInstance }s.
   */
  public List<PropertyInstance> process( Object object )
    {
    if( object == null )
      return Collections.emptyList();

    if (cascadingVersionSupportsAnnotations())
      {
      // Annotation support was just checked, so getPropertyCollection returns a non-null
      // collection here.
      PropertyCollection collection = getPropertyCollection( object );
      return collection.getProperties();
      }

    return Collections.emptyList();
    }

  public PropertyCollection getPropertyCollection( Object object )
    {
    if( object == null )
      return null;

    if (cascadingVersionSupportsAnnotations())
      {
      PropertyCollection collection = new PropertyCollection();
      // we walk from base class toward subclasses
      Deque<Class> hierarchy = unrollClassHierarchy( object );

      while( !hierarchy.isEmpty() )
        {
        Class klass = hierarchy.pop();

        // check for @PropertyOrder
        if( klass.isAnnotationPresent( PropertyOrder.class ) )
          {
          // A later, more derived class overwrites any sorter set by a base class, while classes
          // without the annotation keep the inherited one.
          PropertyOrder order = (PropertyOrder) klass.getAnnotation( PropertyOrder.class );
          collection.setSorter( PropertySorter.sorterForOrder( order ) );
          }

        List<AnnotatedElement> annotatedElements = new ArrayList<AnnotatedElement>();

        // getMethods and getFields include inherited public members, so a base-class element is
        // processed again at every subclass level; PropertyCollection.addProperty decides how
        // repeats combine.
        Collections.addAll( annotatedElements, klass.getMethods() );
        Collections.addAll( annotatedElements, klass.getFields() );

        processMethodsAndFields( object, collection, annotatedElements );
        }

      return collection;
      }

    return null;
    }

  private void processMethodsAndFields( Object object, PropertyCollection collection, List<AnnotatedElement> annotatedElements )
    {
    for( AnnotatedElement annotatedElement : annotatedElements )
      {
      // The presence check uses the class loaded by name, and the read below uses Property.class
      // directly.
      if( !annotatedElement.isAnnotationPresent( PROPERTY_INFO ) )
        continue;

      Property annotation = annotatedElement.getAnnotation( Property.class );
      String name = annotation.name();

      // The value is read before the optional test, so a failing getter throws CascadingException
      // even for an optional property.
      List<String> value = getValueFromObject( annotatedElement, object );

      // optional properties without a value are skipped
      if( value == null && getOptionalFrom( annotation ) )
        continue;

      PropertyInstanceBuilder instanceBuilder = new PropertyInstanceBuilder();
      instanceBuilder.setName( name ).setVisibility( annotation.visibility() );
      instanceBuilder.setValue( value );

      if( annotatedElement.isAnnotationPresent( PropertyDescription.class ) )
        instanceBuilder.setDescription( getDescription( annotatedElement ) );

      // Either sanitizer annotation routes to getSanitizer, which picks whichever is declared
      // first.
      if( annotatedElement.isAnnotationPresent( PropertySanitizer.class ) || annotatedElement.isAnnotationPresent( PropertyRegexSanitizer.class ) )
        instanceBuilder.setSanitizer( getSanitizer( annotatedElement ) );

      if( annotatedElement.isAnnotationPresent( PropertyConfigured.class ) )
        {
        PropertyConfigured propertyConfigured = annotatedElement.getAnnotation( PropertyConfigured.class );

        instanceBuilder.setConfigurationKey( propertyConfigured.value() );
        // The configured default is wrapped in a new list through Lists.newArrayList.
        instanceBuilder.setDefaultValue( Lists.newArrayList( propertyConfigured.defaultValue() ) );
        }

      collection.addProperty( instanceBuilder.createPropertyInstance() );
      }
    }

  private boolean getOptionalFrom( Property annotation )
    {
    // looked up reflectively, optional() may be absent from the annotation
    Object optional = ReflectUtil.invokeInstanceMethodIfExists( annotation, "optional" );

    if( optional != null && optional instanceof Boolean )
      return (Boolean) optional;

    // default all properties to optional: false
    return false;
    }

  /**
   * Scans only the annotations declared directly on the element and returns a sanitizer for the
   * first PropertySanitizer or PropertyRegexSanitizer found; a sanitizer class name that cannot be
   * loaded surfaces as DrivenException.
   */
  private PropertyValueSanitizer getSanitizer( AnnotatedElement annotatedElement )
    {
    Annotation[] declaredAnnotations = annotatedElement.getDeclaredAnnotations();

    if( declaredAnnotations == null )
      return null;

    for( int i = 0; i < declaredAnnotations.length; i++ )
      {
      Annotation declaredAnnotation = declaredAnnotations[ i ];

      if( declaredAnnotation instanceof PropertySanitizer )
        {
        PropertySanitizer propertySanitizer = annotatedElement.getAnnotation( PropertySanitizer.class );

        try
          {
          Class sanitizerClass = Class.forName( propertySanitizer.value() );
          return new PropertyValueSanitizer( sanitizerClass );
          }
        catch( ClassNotFoundException exception )
          {
          throw new DrivenException( exception );
          }
        }

      if( declaredAnnotation instanceof PropertyRegexSanitizer )
        {
        PropertyRegexSanitizer regexSanitizer = annotatedElement.getAnnotation( PropertyRegexSanitizer.class );

        return new PropertyValueSanitizer( regexSanitizer.value() );
        }
      }

    return null;
    }

  private String getDescription( AnnotatedElement annotatedElement )
    {
    PropertyDescription propertyDescription = annotatedElement.getAnnotation( PropertyDescription.class );
    return propertyDescription.value();
    }

  /**
   * Methods are invoked with no arguments and fields are read after setAccessible, and any failure
   * is wrapped in CascadingException. Object arrays and Iterables are flattened one level, so
   * String[]{"a","b"} gives ["a","b"]. A primitive array such as int[] is not an Object[], so it
   * becomes one String.valueOf entry. A null element becomes "null".
   */
  private List<String> getValueFromObject( AnnotatedElement annotatedElement, Object object )
    {
    Object value = null;
    try
      {
      if( annotatedElement instanceof Method )
        {
        Method method = (Method) annotatedElement;
        method.setAccessible( true );
        value = method.invoke( object );
        }
      else
        {
        Field field = (Field) annotatedElement;
        field.setAccessible( true );
        value = field.get( object );
        }
      }
    catch( Throwable throwable )
      {
      // Errors that ThrowableUtil.propagateIfVME lets through are wrapped with the target object
      // in the message.
      ThrowableUtil.propagateIfVME( throwable );

      throw new CascadingException( String.format( "problem while fetching value from %s", object ), throwable );
      }

    // Null is kept apart from an empty array, which yields an empty list, because the optional
    // check skips only null values.
    if( value == null )
      return null;

    List<String> strings = new ArrayList<String>();

    if( value instanceof Object[] )
      {
      for( Object obj : (Object[]) value )
        strings.add( valueFromObject( obj ) );
      }
    else if( value instanceof Iterable )
      {
      for( Object obj : (Iterable) value )
        strings.add( valueFromObject( obj ) );
      }
    else
      {
      strings.add( valueFromObject( value ) );
      }

    return strings;
    }

  private String valueFromObject( Object object )
    {
    // Class values are reported by binary name, for example "java.lang.String", instead of
    // toString's "class java.lang.String".
    if( object instanceof Class )
      return ( (Class) object ).getName();
    else
      return String.valueOf( object );
    }

  private Deque<Class> unrollClassHierarchy( Object object )
    {
    Deque<Class> hierarchy = new ArrayDeque<Class>();

    Class klass = object.getClass();
    // The loop stops before Object, so Object's own members are never scanned, and a plain Object
    // instance yields an empty deque.
    while( klass != Object.class )
      {
      // push adds at the head, so for C extends B extends A the pushes go C, B, A and later pops
      // come out A, B, C.
      hierarchy.push( klass );
      klass = klass.getSuperclass();
      }

    return hierarchy;
    }
  }
