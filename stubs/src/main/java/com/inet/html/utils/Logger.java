// Stand-in for the platform's logger of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.utils;

/**
 * Logs errors of the HTML editor to the error stream.
 */
public class Logger {

    /**
     * @param th the error
     */
    public static void error( Throwable th ) {
        System.err.println( "HTML: " + th );
        th.printStackTrace();
    }
}
