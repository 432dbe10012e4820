// Stand-in for the platform's GUI thread annotation, written from the program's calls; not the maker's code.
package com.inet.gui.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method that must not be called on the event dispatch thread.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface EdtForbidden {
}
