/*
 * Fluent setters, each returning this, gather the parts of a PropertyInstance. Any part never set
 * goes to the constructor as null. The builder can be reused: each createPropertyInstance call
 * builds a new instance from whatever values are set at that moment.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Visibility;

import java.util.List;

/**
 * Collects the parts of a PropertyInstance.
 */
public class PropertyInstanceBuilder
  {
  private String name;
  private List<String> value;
  private Visibility visibility;
  private String description;
  private String configurationKey;
  private List<String> defaultValue;
  private PropertyValueSanitizer sanitizer;

  public PropertyInstanceBuilder setName( String name )
    {
    this.name = name;
    return this;
    }

  public PropertyInstanceBuilder setValue( List<String> value )
    {
    this.value = value;
    return this;
    }

  public PropertyInstanceBuilder setVisibility( Visibility visibility )
    {
    this.visibility = visibility;
    return this;
    }

  public PropertyInstanceBuilder setDescription( String description )
    {
    this.description = description;
    return this;
    }

  public PropertyInstanceBuilder setConfigurationKey( String configurationKey )
    {
    this.configurationKey = configurationKey;
    return this;
    }

  public PropertyInstanceBuilder setDefaultValue( List<String> defaultValue )
    {
    this.defaultValue = defaultValue;
    return this;
    }

  /**
   * Package-private, so only code in this package can attach a sanitizer.
   */
  PropertyInstanceBuilder setSanitizer( PropertyValueSanitizer sanitizer )
    {
    this.sanitizer = sanitizer;
    return this;
    }

  public PropertyInstance createPropertyInstance()
    {
    return new PropertyInstance( name, value, visibility, description, configurationKey, defaultValue, sanitizer );
    }
  }
