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
     * The stored form that the program's readers decode (EmailAccount.getPasswordDecoded): Base64 of the marker
     * character 1 followed by the characters of the password, each XOR 0x24.
     * @param password the password
     * @return the stored form
     */
    public static String encodePassword( char[] password ) {
        if( password == null ) {
            return null;
        }
        char[] chars = new char[password.length + 1];
        chars[0] = '\u0001';
        for( int i = 0; i < password.length; i++ ) {
            chars[i + 1] = (char)(password[i] ^ 0x24);
        }
        return Base64.getEncoder().encodeToString( new String( chars ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @param encoded the stored form of {@link #encodePassword(char[])}, or "b64:" and the Base64 of the password
     *            (settings files); another value is taken as plain
     * @return the password
     */
    public static String decodePassword( String encoded ) {
        if( encoded == null ) {
            return null;
        }
        try {
            if( encoded.startsWith( PREFIX ) ) {
                return new String( Base64.getDecoder().decode( encoded.substring( PREFIX.length() ) ), StandardCharsets.UTF_8 );
            }
            char[] chars = new String( Base64.getDecoder().decode( encoded ), StandardCharsets.UTF_8 ).toCharArray();
            if( chars.length == 0 || chars[0] != '\u0001' ) {
                return encoded;
            }
            for( int i = 1; i < chars.length; i++ ) {
                chars[i] ^= 0x24;
            }
            return new String( chars, 1, chars.length - 1 );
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
