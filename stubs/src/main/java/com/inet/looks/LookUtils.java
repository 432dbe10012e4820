// Stand-in for the platform's look-and-feel utilities, written from the program's calls; not the maker's code.
package com.inet.looks;

/**
 * Facts about the system that the look and feel adapts to.
 */
public final class LookUtils {

    /** true on Windows */
    public static final boolean IS_OS_WINDOWS = System.getProperty( "os.name", "" ).startsWith( "Windows" );

    private LookUtils() {
    }
}
