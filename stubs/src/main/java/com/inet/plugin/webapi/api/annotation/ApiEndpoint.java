// Stand-in for the platform's web API annotation @ApiEndpoint, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a web API endpoint at a path below "/api", for example "/helpdesk/statuses" or
 * "/helpdesk/processes/{processId}/activities".
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface ApiEndpoint {

    /**
     * @return the endpoint's path
     */
    String path();

    /**
     * @return the endpoint's title
     */
    String title() default "";
}
