// Stand-in for the platform's URL encoding helpers, written from the program's calls; not the maker's code.
package com.inet.lib.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding helpers, always in UTF-8.
 */
public class EncodingFunctions {

    /**
     * @param value a value
     * @return the value encoded for a query parameter
     */
    public static String encodeUrlParameter( String value ) {
        return value == null ? "" : URLEncoder.encode( value, StandardCharsets.UTF_8 ).replace( "+", "%20" );
    }

    /**
     * @param value an encoded query parameter
     * @return the decoded value
     */
    public static String decodeUrlParameter( String value ) {
        return value == null ? null : URLDecoder.decode( value, StandardCharsets.UTF_8 );
    }

    /**
     * Encodes each segment of a path; the slashes stay.
     * @param path a path
     * @return the encoded path
     */
    public static String encodeUrlPath( String path ) {
        if( path == null ) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        String[] segments = path.split( "/", -1 );
        for( int i = 0; i < segments.length; i++ ) {
            if( i > 0 ) {
                builder.append( '/' );
            }
            builder.append( encodeUrlParameter( segments[i] ) );
        }
        return builder.toString();
    }

    /**
     * Decodes an encoded path; a plus stays a plus.
     * @param path an encoded path
     * @return the decoded path
     */
    public static String decodeUrlPath( String path ) {
        return path == null ? null : URLDecoder.decode( path.replace( "+", "%2B" ), StandardCharsets.UTF_8 );
    }
}
