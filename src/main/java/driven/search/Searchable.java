package driven.search;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public meta field as searchable, with the way it is searched.
 */
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface Searchable
  {
  /**
   * Default leaves the choice to the field's Java type. RUNTIME retention lets it be read by
   * reflection.
   */
  SearchType type() default SearchType.Default;
  }
