// Stand-in for the platform's email address tokenizer, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

import java.util.Locale;
import java.util.Set;

/**
 * Splits an email address into words and keeps the whole address as a token too.
 */
public class EmailAddressTokenizer extends TextSearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        Set<String> tokens = super.tokens( value, type );
        if( value instanceof String ) {
            for( String part : ((String)value).split( "[,;\\s]+" ) ) {
                if( part.indexOf( '@' ) > 0 ) {
                    tokens.add( part.toLowerCase( Locale.ROOT ) );
                }
            }
        }
        return tokens;
    }
}
