// Stand-in for the platform's search tokenizer, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Splits a value into the tokens that the index keeps, or a search term into the tokens to look for.
 */
@FunctionalInterface
public interface SearchTokenizer {

    /** Type: a search term that a user typed. */
    int TYPE_SEARCH = 1;

    /** Type: a value that is indexed. */
    int TYPE_INDEX = 3;

    /**
     * Returns the tokens of a value.
     * @param value the value
     * @param type {@link #TYPE_SEARCH} or {@link #TYPE_INDEX}
     * @return the tokens
     */
    @Nonnull
    Set<String> tokens( @Nullable Object value, int type );
}
