// Stand-in for the platform's spell checker, written from the program's calls; not the maker's code.
package com.inet.jortho;

import java.util.Iterator;
import java.util.Locale;

/**
 * Stores the words that the user added to the spell checker.
 */
public interface UserDictionaryProvider {

    /**
     * @param word a word the user added
     */
    void addWord( String word );

    /**
     * @param locale the language
     * @return the user's words
     */
    Iterator<String> getWords( Locale locale );

    /**
     * @param locale the language
     * @return the user's words, one a line
     */
    String getUserWords( Locale locale );

    /**
     * @param wordList the user's words, one a line
     */
    void setUserWords( String wordList );
}
