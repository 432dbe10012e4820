// Stand-in for the platform's network helpers, written from the program's calls; not the maker's code.
package com.inet.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class NetworkFunctions {

    /**
     * @return the name of this machine, or "localhost"
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch( UnknownHostException e ) {
            return "localhost";
        }
    }

    /**
     * @return the full name of this machine, or "localhost"
     */
    public static String getCanonicalLocalHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch( UnknownHostException e ) {
            return "localhost";
        }
    }
}
