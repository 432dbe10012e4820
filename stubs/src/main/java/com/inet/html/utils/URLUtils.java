// Stand-in for the platform's URL helper of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.utils;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the characters that URLs do not allow.
 */
public class URLUtils {

    /**
     * @param url a URL that may hold spaces or other characters outside ASCII
     * @return the URL with those characters percent-encoded
     */
    public static String safeEncode( String url ) {
        StringBuilder sb = new StringBuilder();
        for( byte b : url.getBytes( StandardCharsets.UTF_8 ) ) {
            int c = b & 0xFF;
            if( c <= 0x20 || c >= 0x7F || c == '"' || c == '<' || c == '>' || c == '\\' || c == '^' || c == '`' || c == '{' || c == '|' || c == '}' ) {
                sb.append( '%' ).append( String.format( "%02X", c ) );
            } else {
                sb.append( (char)c );
            }
        }
        return sb.toString();
    }
}
