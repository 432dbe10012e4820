// Stand-in for the platform's locale helpers, written from the program's calls; not the maker's code.
package com.inet.lib.util;

import java.util.Locale;

/**
 * Locale helpers.
 */
public class LocaleUtils {

    /**
     * @param value a locale as text, such as "de" or "de_DE"
     * @return the locale, or null for null or empty text
     */
    public static Locale valueOf( String value ) {
        if( value == null || value.isBlank() ) {
            return null;
        }
        return Locale.forLanguageTag( value.trim().replace( '_', '-' ) );
    }
}
