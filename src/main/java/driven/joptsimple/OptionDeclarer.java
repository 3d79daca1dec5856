/*
 * Contract for declaring parser options: each accepts form takes one name or a list of aliases and
 * returns a builder, and the other methods govern non-option arguments, unrecognized options and
 * parsing modes.
 */
package driven.joptsimple;

import java.util.List;

public interface OptionDeclarer {
    OptionSpecBuilder accepts( String option );

    OptionSpecBuilder accepts( String option, String description );

    OptionSpecBuilder acceptsAll( List<String> options );

    OptionSpecBuilder acceptsAll( List<String> options, String description );

    NonOptionArgumentSpec<String> nonOptions();

    NonOptionArgumentSpec<String> nonOptions( String description );

    void posixlyCorrect( boolean posixlyCorrect );

    void allowsUnrecognizedOptions();

    void recognizeAlternativeLongOptions( boolean recognize );
}
