/*
 * Holds one annotated property: its name, raw string values, visibility, description,
 * configuration key, default and an optional sanitizer. Reported values pass through the sanitizer
 * once per visibility level, while getValueRaw exposes the unsanitized list. Instances order by
 * name alone. completeMissingInformation fills blank fields from another instance.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Visibility;

import driven.com.fasterxml.jackson.annotation.JsonIgnore;
import driven.com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class PropertyInstance implements Comparable<PropertyInstance>
  {
  private String name;
  private List<String> value;
  private Visibility visibility;
  private String description;
  private String configurationKey;
  private List<String> defaultValue;

  /**
   * The sanitizer is excluded from JSON output, and only its results appear, through getValues.
   */
  @JsonIgnore
  private PropertyValueSanitizer sanitizer;

  PropertyInstance( String name, List<String> value, Visibility visibility, String description, String configurationKey, List<String> defaultValue, PropertyValueSanitizer sanitizer )
    {
    this.name = name;
    this.value = value;
    this.visibility = visibility;
    this.description = description;
    this.configurationKey = configurationKey;
    this.defaultValue = defaultValue;
    this.sanitizer = sanitizer;
    }

  public Map<Visibility, List<String>> getValues()
    {
    // A TreeMap keyed by the enum keeps entries in the enum's declaration order.
    Map<Visibility, List<String>> values = Maps.newTreeMap();

    // The cases without break fall through. PUBLIC fills PUBLIC, PROTECTED and PRIVATE; PROTECTED
    // fills PROTECTED and PRIVATE; PRIVATE fills only PRIVATE. Any other constant gets only
    // PRIVATE, and a null visibility throws NullPointerException at the switch.
    switch( visibility )
      {
      case PUBLIC:
        values.put( Visibility.PUBLIC, sanitize( Visibility.PUBLIC ) );
      case PROTECTED:
        values.put( Visibility.PROTECTED, sanitize( Visibility.PROTECTED ) );
      case PRIVATE:
        values.put( Visibility.PRIVATE, sanitize( Visibility.PRIVATE ) );
        break;
      default:
        values.put( Visibility.PRIVATE, sanitize( Visibility.PRIVATE ) );
      }

    return values;
    }

  @JsonIgnore
  public List<String> getValue( Visibility visibility )
    {
    return sanitize( visibility );
    }

  private @JsonIgnore List<String> sanitize( Visibility visibility )
    {
    // With no sanitizer, the raw list is returned unchanged for every visibility.
    return sanitizer == null ? value : sanitizer.apply( this, visibility );
    }

  public @JsonIgnore List<String> getValueRaw()
    {
    return value;
    }

  public String getName()
    {
    return name;
    }

  public String getDescription()
    {
    return description;
    }

  public Visibility getVisibility()
    {
    return visibility;
    }

  public String getConfigurationKey()
    {
    return configurationKey;
    }

  public List<String> getDefaultValue()
    {
    return defaultValue;
    }

  @JsonIgnore
  PropertyValueSanitizer getSanitizer()
    {
    return sanitizer;
    }

  /**
   * Fills only blank fields, meaning null or empty, and replaces the sanitizer only when it is
   * null. Name, value and visibility are never changed, and this instance is returned.
   */
  public PropertyInstance completeMissingInformation( PropertyInstance property )
    {
    if( description == null || description.isEmpty() )
      description = property.getDescription();

    if( configurationKey == null || configurationKey.isEmpty() )
      configurationKey = property.getConfigurationKey();

    if( defaultValue == null || defaultValue.isEmpty() )
      defaultValue = property.getDefaultValue();

    if( sanitizer == null )
      sanitizer = property.getSanitizer();

    return this;
    }

  @Override
  public int compareTo( PropertyInstance otherProperty )
    {
    // Ordering by name alone is what ALPHABETICAL sorting in PropertySorter relies on.
    return name.compareTo( otherProperty.getName() );
    }

  @Override
  public String toString()
    {
    // Calling getValues here means printing an instance runs its sanitizer.
    return "DynamicProperty{" +
      "name='" + name + '\'' +
      ", value='" + getValues() + '\'' +
      ", visibility=" + visibility +
      ", description='" + description + '\'' +
      ", configurationKey='" + configurationKey + '\'' +
      ", defaultValue='" + defaultValue + '\'' +
      ", sanitizer=" + sanitizer +
      '}';
    }

  public static String getFirstOrNull( List<String> valueRaw )
    {
    // Returns null for null or empty input; for ["a","b"] it returns "a".
    if( valueRaw == null || valueRaw.isEmpty() )
      return null;
    else
      return valueRaw.get( 0 );
    }
  }
