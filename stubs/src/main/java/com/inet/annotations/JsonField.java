// Stand-in for the platform's annotation that names a JSON field, written from the program's calls; not the maker's code.
package com.inet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a field another name in JSON.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.FIELD )
public @interface JsonField {

    /**
     * @return the name of the field in JSON
     */
    String name();
}
