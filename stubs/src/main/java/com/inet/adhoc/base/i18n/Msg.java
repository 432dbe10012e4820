// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the ad hoc wizard. The stand-in has no texts of its own; a key without text is returned as is.
 */
public final class Msg {

    private Msg() {
    }

    /**
     * @param key the key of a text
     * @return the text, or the key
     */
    public static String getMsg( String key ) {
        try {
            return ResourceBundle.getBundle( "com.inet.adhoc.base.i18n.LanguageResources", Locale.getDefault() ).getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
    }
}
