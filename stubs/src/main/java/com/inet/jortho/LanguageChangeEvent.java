// Stand-in for the platform's spell checker, written from the program's calls; not the maker's code.
package com.inet.jortho;

import java.util.Locale;

/**
 * A change of the spell checker's language.
 */
public class LanguageChangeEvent {

    private final Locale currentLocale;

    private final Locale oldLocale;

    /**
     * @param currentLocale the new language
     * @param oldLocale the language before, or null
     */
    public LanguageChangeEvent( Locale currentLocale, Locale oldLocale ) {
        this.currentLocale = currentLocale;
        this.oldLocale = oldLocale;
    }

    /**
     * @return the new language
     */
    public Locale getCurrentLocale() {
        return currentLocale;
    }
}
