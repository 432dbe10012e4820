// Stand-in for the platform's registry of the logger names, written from the program's calls; not the maker's code.
package com.inet.logging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The names of the loggers that the configuration offers.
 */
public class CoreLoggers {

    private static final Set<String> NAMES = Collections.synchronizedSet( new LinkedHashSet<>() );

    /**
     * @param names the names of loggers
     */
    public static void addLoggers( String... names ) {
        for( String name : names ) {
            NAMES.add( name );
            LogManager.getLogger( name );
        }
    }
}
