// Stand-in for the platform's phone number tokenizer, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

import java.util.Set;

/**
 * Splits a phone number into its digit groups and keeps all its digits together as a token too.
 */
public class PhoneNumberTokenizer extends TextSearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        Set<String> tokens = super.tokens( value, type );
        if( value instanceof String ) {
            String digits = ((String)value).replaceAll( "[^0-9]", "" );
            if( !digits.isEmpty() ) {
                tokens.add( digits );
            }
        }
        return tokens;
    }
}
