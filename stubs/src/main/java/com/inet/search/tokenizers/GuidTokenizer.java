// Stand-in for the platform's GUID tokenizer, written from the program's calls; not the maker's code.
package com.inet.search.tokenizers;

/**
 * Keeps an id (for example a GUID) as one token.
 */
public class GuidTokenizer extends NoTokenTokenizer {

    /** The shared instance. */
    public static final GuidTokenizer INSTANCE = new GuidTokenizer();
}
