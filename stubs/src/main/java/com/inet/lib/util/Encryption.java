// Stand-in for the platform's reversible encryption of stored secrets, written from the program's calls; not the maker's code.
package com.inet.lib.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of secrets that the server stores, such as passwords in the configuration: AES-GCM, Base64
 * text. The key comes from the system property {@code helpdesk.secret} or else from a fixed text, so it only hides
 * the values from a casual reader.
 */
public class Encryption {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec key() throws GeneralSecurityException {
        String secret = System.getProperty( "helpdesk.secret", "helpdesk stored secrets" );
        byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( secret.getBytes( StandardCharsets.UTF_8 ) );
        return new SecretKeySpec( hash, 0, 16, "AES" );
    }

    /**
     * @param value a secret
     * @return the encrypted secret as Base64, null for null
     */
    public static String encrypt( String value ) {
        if( value == null ) {
            return null;
        }
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes( iv );
            Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec( 128, iv ) );
            byte[] data = cipher.doFinal( value.getBytes( StandardCharsets.UTF_8 ) );
            return Base64.getEncoder().encodeToString( ByteBuffer.allocate( iv.length + data.length ).put( iv ).put( data ).array() );
        } catch( GeneralSecurityException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @param value a secret encrypted by {@link #encrypt(String)}
     * @return the secret; a value that is not encrypted is returned as it is
     */
    public static String decrypt( String value ) {
        if( value == null ) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode( value );
            if( all.length <= 12 ) {
                return value;
            }
            Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.DECRYPT_MODE, key(), new GCMParameterSpec( 128, all, 0, 12 ) );
            return new String( cipher.doFinal( all, 12, all.length - 12 ), StandardCharsets.UTF_8 );
        } catch( IllegalArgumentException | GeneralSecurityException e ) {
            return value;
        }
    }

    /**
     * @param value a text
     * @return the encrypted text as Base64
     */
    public static String encodePassword( String value ) {
        return encrypt( value );
    }

    /**
     * @param value a text encrypted by {@link #encodePassword(String)}
     * @return the text
     */
    public static String decodePassword( String value ) {
        return decrypt( value );
    }
}
