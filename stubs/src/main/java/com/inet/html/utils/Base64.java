// Stand-in for the platform's Base64 helper of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.utils;

/**
 * Base64 encoding.
 */
public class Base64 {

    /**
     * @param data bytes
     * @return the bytes in Base64
     */
    public static String encodeBytes( byte[] data ) {
        return java.util.Base64.getEncoder().encodeToString( data );
    }
}
