// Stand-in for the platform's collection tokenizer, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

/**
 * Keeps each element of a collection (or a single value) as one token.
 */
public class CollectionSearchTokenizer extends NoTokenTokenizer {
}
