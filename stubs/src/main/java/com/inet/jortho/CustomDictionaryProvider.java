// Stand-in for the platform's spell checker, written from the program's calls; not the maker's code.
package com.inet.jortho;

import java.util.Iterator;
import java.util.Locale;

/**
 * Gives extra words of a language to the spell checker.
 */
public interface CustomDictionaryProvider {

    /**
     * @param locale the language
     * @return its extra words
     */
    Iterator<String> getWords( Locale locale );
}
