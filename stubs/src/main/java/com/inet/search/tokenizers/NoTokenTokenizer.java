// Stand-in for the platform's whole-value tokenizer, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps each value as one token (lower case); a collection gives one token per element. A flag is the token "1" or
 * "0", as the number tags hold flags, so that a search for true or false finds them.
 */
public class NoTokenTokenizer implements SearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        Set<String> tokens = new LinkedHashSet<>();
        if( value instanceof Collection ) {
            for( Object o : (Collection<?>)value ) {
                if( o != null ) {
                    tokens.add( o.toString().toLowerCase( Locale.ROOT ) );
                }
            }
        } else if( value instanceof Boolean ) {
            tokens.add( (Boolean)value ? "1" : "0" );
        } else if( value != null ) {
            tokens.add( value.toString().trim().toLowerCase( Locale.ROOT ) );
        }
        return tokens;
    }
}
