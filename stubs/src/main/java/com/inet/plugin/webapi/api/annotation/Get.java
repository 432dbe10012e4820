// Stand-in for the platform's web API annotation @Get, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a field: a property that the endpoint returns. On a static method: the list of the endpoint's objects
 * (GET on the endpoint's path).
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.FIELD, ElementType.METHOD } )
public @interface Get {
}
