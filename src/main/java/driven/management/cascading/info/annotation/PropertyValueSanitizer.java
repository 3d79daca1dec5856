/*
 * Rewrites the raw string values of a property instance before they are shown, either by replacing
 * every match of a regular expression or by passing each value through a Sanitizer implementation
 * chosen by class. Each object is built in one of those two modes, and apply picks the mode by
 * whether a sanitizer class was given. The sanitizer is created lazily on first use and cached. A
 * failed creation is remembered, so later calls stop retrying and hide values instead.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Sanitizer;
import cascading.management.annotation.Visibility;

import driven.management.util.ThrowableUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PropertyValueSanitizer {
    private static final Logger LOG = LoggerFactory.getLogger(PropertyValueSanitizer.class);

    /**
     * Shared by every regex-mode instance: each regex match becomes this string, so regex "\\d"
     * turns "a1b2" into "a*b*".
     */
    public static String DEFAULT_REPLACEMENT = "*";

    private String regex;
    private Class<? extends Sanitizer> sanitizerClass;
    private Sanitizer sanitizer;

    /**
     * Set once instantiation throws and never reset, so getSanitizer returns null from then on
     * without trying again.
     */
    private boolean createFailed = false;


    public PropertyValueSanitizer(String regex) {
        // null is accepted, but if not null, it cannot be empty
        if (regex != null && regex.isEmpty()) {
            throw new IllegalArgumentException("regex cannot be empty");
        }

        this.regex = regex;
        this.sanitizerClass = null;
    }

    public PropertyValueSanitizer(Class<? extends Sanitizer> sanitizerClass) {
        this.regex = null;
        this.sanitizerClass = sanitizerClass;
    }

    /**
     * Returns null when the instance has no raw values, otherwise a new list in the order of the
     * raw values. In class mode, a sanitizer that throws on one value yields a placeholder for
     * that value only, and the other values are still sanitized.
     */
    public List<String> apply(PropertyInstance instance, Visibility visibility) {
        List<String> values = instance.getValueRaw();
        if (values == null) {
            return null;
        }

        List<String> processed = new ArrayList<String>();
        for (String value : values) {
            if (sanitizerClass != null) {
                Sanitizer sanitizer = getSanitizer();

                if (sanitizer != null) {
                    try {
                        processed.add(sanitizer.apply(visibility, value));
                    }
                    catch (Throwable throwable) {
                        // ThrowableUtil decides whether the throwable is rethrown before it is
                        // treated as a failure of this one value.
                        ThrowableUtil.propagateIfVME(throwable);

                        // The warn line carries only the message; the debug line passes the
                        // throwable last so SLF4J logs its full stack trace.
                        LOG.warn("failed to apply sanitizer: %{}, using visibility: {}, message: {}",
                            sanitizerClass.getName(), visibility.name(), throwable.getMessage());

                        LOG.debug("failed to apply sanitizer: %{}, using visibility: {}",
                            sanitizerClass.getName(), visibility.name(), throwable);

                        // hide value on failure of a sanitizer
                        processed.add(String.format("[sanitizer: %s, failed on visibility: %s, hiding unsanitized value, see application logs]",
                            sanitizerClass.getName(), visibility.name()));
                    }
                }
                else {
                    // hide whole value, could not create sanitizer
                    processed.add(String.format("[could not create sanitizer: %s, hiding unsanitized value, see application logs]", sanitizerClass.getName()));
                    // Returning here stops after the first value, so the result holds one
                    // placeholder however many raw values exist; three values yield a one-element
                    // list.
                    return processed;
                }
            }
            else {
                processed.add(value.replaceAll(regex, DEFAULT_REPLACEMENT));
            }
        }

        return processed;
    }

    /**
     * Synchronized so concurrent apply calls build at most one sanitizer and see createFailed
     * consistently.
     */
    protected synchronized Sanitizer getSanitizer() {
        if (createFailed) {
            return null;
        }

        if (sanitizer != null) {
            return sanitizer;
        }

        try {
            // getConstructor only finds a public no-arg constructor; a class without one fails
            // here and sets createFailed.
            sanitizer = sanitizerClass.getConstructor().newInstance();
            return sanitizer;
        }
        catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);

            createFailed = true;

            LOG.warn("failed to instantiate {}, sanitizer implementations require a default no-arg constructor, message: {}",
                sanitizerClass.getName(), throwable.getMessage());

            LOG.debug("failed to instantiate {}, sanitizer implementations require a default no-arg constructor",
                sanitizerClass.getName(), throwable);

            return null;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PropertyValueSanitizer{");
        sb.append("regex='").append(regex).append('\'');
        sb.append(", sanitizerClass=").append(sanitizerClass);
        sb.append('}');
        return sb.toString();
    }
}
