/**
 * Marks every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package driven.com.google.common.xml;

import javax.annotation.ParametersAreNonnullByDefault;
