/*
 * Checks how PropertyAnnotationProcessor collects @Property members from a class and its
 * superclass. Annotated declares a field and two getters, one of which overrides a base getter
 * that alone carries a description. The test checks that the names come out sorted alphabetically,
 * that the override inherits the base description, and that removing a key from getPropertiesMap
 * also removes it from getProperties.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Order;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.PropertyOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PropertyCollectionTest
  {
  public static class Base
    {
    @Property( name = "beta" )
    @PropertyDescription( "from base" )
    public String getBeta()
      {
      return "base";
      }
    }

  /**
   * Alphabetical order is requested here, so the declared order zeta, alpha, beta must come out as
   * alpha, beta, zeta.
   */
  @PropertyOrder( order = Order.ALPHABETICAL )
  public static class Annotated extends Base
    {
    /**
     * A public field is annotated next to the getters, so both kinds of member are collected.
     */
    @Property( name = "zeta" )
    public String zeta = "z";

    @Property( name = "alpha" )
    public String getAlpha()
      {
      return "a";
      }

    @Override
    @Property( name = "beta" )
    public String getBeta()
      {
      return "sub";
      }
    }

  @Test
  public void sortsMergesAndHides()
    {
    PropertyCollection collection = new PropertyAnnotationProcessor().getPropertyCollection( new Annotated() );

    // "beta" appears only once, even though both the class and its base declare it.
    assertEquals( Arrays.asList( "alpha", "beta", "zeta" ), names( collection.getProperties() ) );

    // the subclass's repeat of "beta" takes the description only the base class declares
    assertEquals( "from base", collection.getPropertiesMap().get( "beta" ).getDescription() );

    // removing an entry from the map hides it from the properties
    collection.getPropertiesMap().remove( "beta" );
    // getProperties reflects the map's current contents and is not a separate copy.
    assertEquals( Arrays.asList( "alpha", "zeta" ), names( collection.getProperties() ) );
    }

  private static List<String> names( List<PropertyInstance> properties )
    {
    List<String> names = new ArrayList<String>();

    for( PropertyInstance property : properties )
      names.add( property.getName() );

    return names;
    }
  }
