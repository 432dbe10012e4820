package com.inet.helpdesk.plugins.livesupport.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs and checks the tokens of the live support with HMAC-SHA256. A signature is URL safe Base64 without padding,
 * so it holds no "." and can be a part of a token.
 */
public class HmacUtils {

    private static final String ALGORITHM = "HmacSHA256";

    private HmacUtils() {
    }

    /**
     * Signs a text.
     * @param data the text
     * @param secret the key
     * @return the signature
     * @throws InvalidKeyException if the key can not be used
     * @throws NoSuchAlgorithmException if HMAC-SHA256 is not available
     */
    public static String generateHMAC( String data, byte[] secret ) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance( ALGORITHM );
        mac.init( new SecretKeySpec( secret, ALGORITHM ) );
        byte[] hmac = mac.doFinal( data.getBytes( StandardCharsets.UTF_8 ) );
        return Base64.getUrlEncoder().withoutPadding().encodeToString( hmac );
    }

    /**
     * Checks the signature of a text, in constant time.
     * @param signature the signature to check
     * @param data the text
     * @param secret the key
     * @return true if the signature belongs to the text and key
     * @throws InvalidKeyException if the key can not be used
     * @throws NoSuchAlgorithmException if HMAC-SHA256 is not available
     */
    public static boolean verifyHMAC( String signature, String data, byte[] secret ) throws InvalidKeyException, NoSuchAlgorithmException {
        if( signature == null ) {
            return false;
        }
        String expected = generateHMAC( data, secret );
        return MessageDigest.isEqual( expected.getBytes( StandardCharsets.UTF_8 ), signature.getBytes( StandardCharsets.UTF_8 ) );
    }
}
