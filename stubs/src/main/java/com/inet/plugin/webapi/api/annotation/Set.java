// Stand-in for the platform's web API annotation @Set, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a field or setter: a property that a client may set when creating or changing an endpoint object.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.FIELD, ElementType.METHOD } )
public @interface Set {
}
