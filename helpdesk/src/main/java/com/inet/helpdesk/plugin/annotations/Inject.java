package com.inet.helpdesk.plugin.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the constructor that the {@link com.inet.helpdesk.plugin.InjectingFactory} calls; its parameters are
 * created or looked up by the factory.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.CONSTRUCTOR )
public @interface Inject {
}
