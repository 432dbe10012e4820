// Stand-in for the platform's language helpers of the translations, written from the program's calls; not the maker's code.
package com.inet.classloader.translations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.config.structure.model.LocalizedKey;

/**
 * Language helpers of the translations.
 */
public class LanguageUtils {

    /**
     * Returns the languages that were added to the translations beyond the shipped ones. This stand-in has no
     * added languages.
     * @param excluded languages to leave out
     * @return a new, changeable list of the languages
     */
    public static List<LocalizedKey> getAdditionalLanguages( Set<?> excluded ) {
        return new ArrayList<>();
    }
}
