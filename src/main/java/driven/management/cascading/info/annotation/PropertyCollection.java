package driven.management.cascading.info.annotation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The @Property values found on one object, by name in the order first found. Removing an entry
 * from getPropertiesMap hides it from getProperties.
 */
public class PropertyCollection
  {
  /** Stands for an object without annotations; its map is empty. */
  public static final PropertyCollection NULL = new PropertyCollection();

  /**
   * A LinkedHashMap keeps a replaced name in its first position. So a subclass annotation takes
   * the base's place, not the end.
   */
  private final Map<String, PropertyInstance> properties = new LinkedHashMap<String, PropertyInstance>();
  /**
   * The default sorter, unless this package calls setSorter.
   */
  private PropertySorter sorter = PropertySorter.DEFAULT_PROPERTY_SORTER;

  void setSorter( PropertySorter sorter )
    {
    this.sorter = sorter;
    }

  /**
   * A property whose name is already present replaces it in place, taking from the earlier one
   * whatever it lacks, so a subclass annotation added after its base class wins.
   */
  public void addProperty( PropertyInstance property )
    {
    PropertyInstance previous = properties.get( property.getName() );

    // The new property fills its gaps from the earlier one. The earlier one is then dropped.
    if( previous != null )
      property.completeMissingInformation( previous );

    properties.put( property.getName(), property );
    }

  /**
   * The properties ordered by the sorter, built from the current map on each call.
   */
  public List<PropertyInstance> getProperties()
    {
    // Nothing is cached, so entries removed from the map are gone from the next result.
    return sorter.sort( properties );
    }

  /**
   * The live map of properties by name.
   */
  public Map<String, PropertyInstance> getPropertiesMap()
    {
    return properties;
    }
  }
