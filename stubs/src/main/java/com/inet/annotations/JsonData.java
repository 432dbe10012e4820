// Stand-in for the platform's marker for classes that the JSON mapper may read and write, written from the program's calls; not the maker's code.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker for classes that the JSON mapper may read and write.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonData {
}
