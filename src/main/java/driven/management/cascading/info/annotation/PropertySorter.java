/*
 * Turns a name-keyed map of PropertyInstances into an ordered list, following the Order from a
 * @PropertyOrder. DECLARED, or no order at all, keeps the map's iteration order, and ALPHABETICAL
 * sorts by property name. GIVEN needs the annotation to list as many names as were found, each
 * present, and returns them in that sequence. The default sorter uses DECLARED with no names.
 */
package driven.management.cascading.info.annotation;

import cascading.CascadingException;
import cascading.management.annotation.Order;
import cascading.management.annotation.PropertyOrder;

import driven.com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class PropertySorter
  {
  static PropertySorter DEFAULT_PROPERTY_SORTER = new PropertySorter( Order.DECLARED, new String[]{} );

  private Order order;
  private String[] propertyOrder;

  private PropertySorter( Order order, String[] propertyOrder )
    {
    this.order = order;
    this.propertyOrder = propertyOrder;
    }

  public List<PropertyInstance> sort( Map<String, PropertyInstance> unsortedProperties )
    {
    List<PropertyInstance> properties = Collections.emptyList();

    // DECLARED keeps the map's iteration order, so whether that matches declaration order depends
    // on the map type passed in.
    if( order == null || order == Order.DECLARED )
      {
      properties = Lists.newArrayList( unsortedProperties.values() );
      }

    if( order == Order.ALPHABETICAL )
      {
      properties = Lists.newArrayList( unsortedProperties.values() );
      Collections.sort( properties );
      }

    if( order == Order.GIVEN )
      {
      // make sure the user has accounted for all configuredProperties
      if( propertyOrder.length != unsortedProperties.size() )
        throw new CascadingException( String.format( "given @PropertyOrder does not list all found userProperties: given: %s vs. found: %s.\n" +
          "Make sure all @Property annotations are on  public fields/methods.", Arrays.toString( propertyOrder ), unsortedProperties.keySet().toString() ) );

      List<PropertyInstance> orderedProperties = Lists.newArrayList();

      for( String propName : propertyOrder )
        {
        PropertyInstance info = unsortedProperties.get( propName );

        if( info == null )
          throw new CascadingException( String.format( "Could not find @Property with name %s ", propName ) );

        orderedProperties.add( info );
        }

      return orderedProperties;
      }

    // An Order matching none of the branches returns the empty list created at the top.
    return properties;
    }

  public static PropertySorter sorterForOrder( PropertyOrder order )
    {
    // The sorter copies the annotation's order and its list of property names.
    return new PropertySorter( order.order(), order.properties() );
    }

  @Override
  public String toString()
    {
    return "PropertySorter{" +
      "order=" + order +
      ", propertyOrder=" + Arrays.toString( propertyOrder ) +
      '}';
    }

  }
