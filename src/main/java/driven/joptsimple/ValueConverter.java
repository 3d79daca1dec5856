/*
 * Contract for converting an option's string argument into a typed value.
 */
package driven.joptsimple;

public interface ValueConverter<V> {
    V convert( String value );

    Class<? extends V> valueType();

    String valuePattern();
}
