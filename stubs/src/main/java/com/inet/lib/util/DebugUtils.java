// Stand-in for the platform's debug switch, written from the program's calls; not the maker's code.
package com.inet.lib.util;

/**
 * Debug switch, on with the system property {@code debug}.
 */
public class DebugUtils {

    /** Whether debug checks and output are on. */
    public static final boolean DEBUG = Boolean.getBoolean( "debug" );
}
