// Stand-in for the platform's description of a server plugin, written from the program's calls; not the maker's code.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a server plugin. The {@link ServerPluginManager} reads the id and the dependencies to order the plugins.
 * Lists are separated by semicolons.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {

    /** @return the unique id of the plugin */
    String id();

    /** @return the version of the plugin */
    String version() default "";

    /** @return the ids of the plugins that must be loaded before this one */
    String dependencies() default "";

    /** @return the ids of the plugins that are loaded before this one if they are present */
    String optionalDependencies() default "";

    /** @return the ids of the plugins whose init runs before this plugin's init */
    String initAfter() default "";

    /** @return the packages of the plugin: one entry a package, or one entry with the packages separated by semicolons */
    String[] packages() default {};

    /** @return the groups of the plugin */
    String group() default "";

    /** @return the flags of the plugin, for example "core" */
    String flags() default "";

    /** @return the jars inside the plugin */
    String internal() default "";

    /** @return the jars outside the plugin */
    String external() default "";

    /** @return the path of the plugin's icon */
    String icon() default "";

    /** @return the English description */
    String description() default "";

    /** @return the German description */
    String description_de() default "";

    /** @return the lowest server version that the plugin needs */
    int requiredServerVersion() default 0;
}
