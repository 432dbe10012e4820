package com.inet.shared.search;

/**
 * The characters that split a text into the tokens of a search.
 */
public class SearchConstants {

    /** the delimiters of the tokens */
    public static final String DELIMITERS = " \t\n\r\f,;:.!?\"'()[]{}<>|/\\";

    /** a regular expression that matches a run of delimiters */
    public static final String TEXT_TOKENIZER_SPLIT_REGEX = "[\\s,;:.!?\"'()\\[\\]{}<>|/\\\\]+";
}
