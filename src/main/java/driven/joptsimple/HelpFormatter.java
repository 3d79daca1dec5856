/*
 * Contract that renders a map of named option descriptors as help text.
 */
package driven.joptsimple;

import java.util.Map;

public interface HelpFormatter {
    String format( Map<String, ? extends OptionDescriptor> options );
}
