// Stand-in for the static-analysis annotation that the parts import from javax.annotation; no registry serves it under this name.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a warning of the static analysis as checked. It has no effect at run time.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    /**
     * @return the names of the warnings
     */
    String[] value() default {};

    /**
     * @return why the warnings do not apply
     */
    String justification() default "";
}
