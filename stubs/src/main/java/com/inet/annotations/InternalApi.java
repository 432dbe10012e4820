// Stand-in for the platform's marker for API that is meant for the platform's own use, written from the program's calls; not the maker's code.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker for API that is meant for the platform's own use.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface InternalApi {
}
