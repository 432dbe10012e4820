package com.inet.helpdesk.plugins.eurooffice.server;

import com.inet.lib.json.Json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Minimal HS256 JWT support for EuroOffice config signing and callback validation.
 */
public final class JwtCodec {

    private static final Base64.Encoder urlEncoder = Base64.getUrlEncoder().withoutPadding();

    private static final Base64.Decoder urlDecoder = Base64.getUrlDecoder();

    private static final java.util.logging.Logger logger = Logger.getLogger( JwtCodec.class.getName() );

    private JwtCodec() {
        // static helper class
    }

    /**
     * Signs a map of claims with an HS256 JWT header/payload/signature structure.
     *
     * @param claims the JWT claims (or request body) to sign
     * @param secret the shared JWT secret
     * @return the signed JWT token
     */
    public static @Nonnull String sign( @Nonnull Map<String, Object> claims, @Nonnull String secret ) {
        String headerJson = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
        String payloadJson = new Json().toJson( claims );
        String signingInput = base64UrlEncode( headerJson ) + "." + base64UrlEncode( payloadJson );
        return signingInput + "." + hmacSha256( signingInput, secret );
    }

    /**
     * Verifies an HS256 JWT and returns its payload claims.
     *
     * @param token the JWT token to verify
     * @param secret the shared JWT secret
     * @return the decoded claims, or {@code null} if verification failed
     */
    public static @Nullable Map<Object, Object> verify( @Nullable String token, @Nonnull String secret ) {
        if( token == null || token.isBlank() ) {
            return null;
        }

        String strippedToken = stripBearerPrefix( token );
        String[] parts = strippedToken.split( "\\.", 3 );
        if( parts.length != 3 ) {
            return null;
        }

        String signature = hmacSha256( parts[0] + "." + parts[1], secret );
        if( !MessageDigest.isEqual( signature.getBytes( StandardCharsets.UTF_8 ), parts[2].getBytes( StandardCharsets.UTF_8 ) ) ) {
            return null;
        }

        try {
            String payloadJson = new String( urlDecoder.decode( parts[1] ), StandardCharsets.UTF_8 );
            return new Json().fromJson( payloadJson, LinkedHashMap.class, Object.class, Object.class );
        } catch( RuntimeException e ) {
            logger.log( Level.FINE, "Failed to decode document server JWT payload.", e );
            return null;
        }
    }

    private static @Nonnull String base64UrlEncode( @Nonnull String value ) {
        return urlEncoder.encodeToString( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static @Nonnull String hmacSha256( @Nonnull String data, @Nonnull String secret ) {
        try {
            Mac mac = Mac.getInstance( "HmacSHA256" );
            mac.init( new SecretKeySpec( secret.getBytes( StandardCharsets.UTF_8 ), "HmacSHA256" ) );
            byte[] signature = mac.doFinal( data.getBytes( StandardCharsets.UTF_8 ) );
            return urlEncoder.encodeToString( signature );
        } catch( Exception e ) {
            throw new IllegalStateException( "Failed to create JWT signature.", e );
        }
    }

    private static @Nonnull String stripBearerPrefix( @Nonnull String token ) {
        if( token.regionMatches( true, 0, "Bearer ", 0, 7 ) ) {
            return token.substring( 7 ).trim();
        }
        return token;
    }
}
