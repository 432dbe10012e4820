// Stand-in for the platform's marker for JSON classes whose null fields are left out, written from the program's calls; not the maker's code.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker for JSON classes whose null fields are left out.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonExcludeNull {
}
