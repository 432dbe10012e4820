// Stand-in for the platform's password obfuscation, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stores passwords in the configuration in a form that isn't plain text, and decodes Base64.
 */
public class SecurityUtils {

    private static final String PREFIX = "b64:";

    private SecurityUtils() {
    }

    /**
     * @param password the password
     * @return the stored form
     */
    public static String encodePassword( char[] password ) {
        if( password == null ) {
            return null;
        }
        byte[] bytes = new String( password ).getBytes( StandardCharsets.UTF_8 );
        return PREFIX + Base64.getEncoder().encodeToString( bytes );
    }

    /**
     * @param encoded the stored form; a value that isn't in it is taken as plain
     * @return the password
     */
    public static String decodePassword( String encoded ) {
        if( encoded == null || !encoded.startsWith( PREFIX ) ) {
            return encoded;
        }
        try {
            return new String( Base64.getDecoder().decode( encoded.substring( PREFIX.length() ) ), StandardCharsets.UTF_8 );
        } catch( IllegalArgumentException e ) {
            return encoded;
        }
    }

    /**
     * @param data Base64 text, line breaks allowed
     * @return the decoded bytes
     */
    public static byte[] decodeBase64( byte[] data ) {
        return Base64.getMimeDecoder().decode( data );
    }
}
