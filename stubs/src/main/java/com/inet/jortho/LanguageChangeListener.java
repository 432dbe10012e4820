// Stand-in for the platform's spell checker, written from the program's calls; not the maker's code.
package com.inet.jortho;

import java.util.EventListener;

/**
 * Told when the language of the spell checker changes.
 */
public interface LanguageChangeListener extends EventListener {

    /**
     * @param ev the change
     */
    void languageChanged( LanguageChangeEvent ev );
}
