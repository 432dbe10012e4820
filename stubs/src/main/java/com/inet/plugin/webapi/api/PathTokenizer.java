// Stand-in for the platform's web API path tokenizer, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits a request path into its tokens.
 */
public class PathTokenizer {

    /**
     * @param pathInfo a path such as "/ticket/12/steps", may be null
     * @return the decoded tokens in lower case, without empty ones
     */
    public static List<String> convertPathToTokens( String pathInfo ) {
        List<String> result = new ArrayList<>();
        for( String token : originalTokens( pathInfo ) ) {
            result.add( token.toLowerCase( Locale.ROOT ) );
        }
        return result;
    }

    /**
     * Gives the tokens of the path in their original case, for the trailing tokens that the lower-case
     * tokens stand for.
     * @param pathInfo the path
     * @param pathTokens trailing tokens of the path, as {@link #convertPathToTokens} gave them
     * @return the same tokens in their original case
     */
    public static List<String> originalTokensFor( String pathInfo, List<String> pathTokens ) {
        List<String> all = originalTokens( pathInfo );
        int count = pathTokens == null ? 0 : Math.min( pathTokens.size(), all.size() );
        return new ArrayList<>( all.subList( all.size() - count, all.size() ) );
    }

    private static List<String> originalTokens( String pathInfo ) {
        List<String> result = new ArrayList<>();
        if( pathInfo == null ) {
            return result;
        }
        for( String token : pathInfo.split( "/" ) ) {
            if( !token.isEmpty() ) {
                result.add( URLDecoder.decode( token.replace( "+", "%2B" ), StandardCharsets.UTF_8 ) );
            }
        }
        return result;
    }
}
