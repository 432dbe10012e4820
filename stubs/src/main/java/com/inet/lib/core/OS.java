// Stand-in for the platform's operating system detection, written from the program's calls; not the maker's code.
package com.inet.lib.core;

import java.util.Locale;

/**
 * Operating system detection.
 */
public class OS {

    private static final String NAME = System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT );

    /** @return true on Windows */
    public static boolean isWindows() {
        return NAME.startsWith( "windows" );
    }

    /** @return true on macOS */
    public static boolean isMac() {
        return NAME.startsWith( "mac" );
    }

    /** @return true on Linux */
    public static boolean isLinux() {
        return NAME.startsWith( "linux" );
    }
}
