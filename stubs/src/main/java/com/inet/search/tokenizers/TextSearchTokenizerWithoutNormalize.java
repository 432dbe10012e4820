// Stand-in for the platform's text tokenizer that keeps accents, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

import java.util.Locale;

/**
 * Splits text into lower case words like {@link TextSearchTokenizer}, but keeps accented letters.
 */
public class TextSearchTokenizerWithoutNormalize extends TextSearchTokenizer {

    @Override
    protected String normalize( String text ) {
        return text.toLowerCase( Locale.ROOT );
    }
}
