// Stand-in for the platform's mixed text tokenizer, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

import java.util.Locale;
import java.util.Set;

/**
 * Splits text into words and also keeps the whole value as one token, so that codes with separators are
 * found as a whole as well as by their parts.
 */
public class MixedTextTokenizer extends TextSearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        Set<String> tokens = super.tokens( value, type );
        if( value instanceof String && !((String)value).isBlank() ) {
            tokens.add( ((String)value).trim().toLowerCase( Locale.ROOT ) );
        }
        return tokens;
    }
}
