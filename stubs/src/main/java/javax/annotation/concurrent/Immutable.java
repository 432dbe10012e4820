// Stand-in for the concurrency annotation that the parts import from javax.annotation.concurrent (the served jsr305 jar is left out for the nullness annotations' sake).
package javax.annotation.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The instances of the class do not change once made.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( ElementType.TYPE )
public @interface Immutable {
}
