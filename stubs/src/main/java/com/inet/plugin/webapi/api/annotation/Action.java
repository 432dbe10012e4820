// Stand-in for the platform's web API annotation @Action, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api.annotation;

import com.inet.plugin.webapi.api.ApiHttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an action of an endpoint, called with an HTTP method at a path below the endpoint's path.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface Action {

    /**
     * @return the path below the endpoint's path, may hold "{name}" parts
     */
    String path();

    /**
     * @return the HTTP method
     */
    ApiHttpMethod method() default ApiHttpMethod.POST;

    /**
     * @return the MIME type of the answer
     */
    String produces() default "application/json";
}
