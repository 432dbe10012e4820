// Stand-in for the platform's spell checker, written from the program's calls; not the maker's code.
package com.inet.jortho;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.text.JTextComponent;

/**
 * The spell checker's settings. This stand-in has no dictionaries of its own, so it marks no words: it keeps
 * the settings that the program makes and tells the listeners about language changes.
 */
public final class SpellChecker {

    private static final List<LanguageChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static String applicationName;

    private static UserDictionaryProvider userDictionaryProvider;

    private static CustomDictionaryProvider customDictionaryProvider;

    private static URL dictionaryBase;

    private static Locale locale;

    private SpellChecker() {
    }

    /**
     * @param name the name of the application, for the dialogs
     */
    public static void setApplicationName( String name ) {
        applicationName = name;
    }

    /**
     * @param provider stores the user's words
     */
    public static void setUserDictionaryProvider( UserDictionaryProvider provider ) {
        userDictionaryProvider = provider;
    }

    /**
     * @param provider gives extra words
     */
    public static void setCustomDictionaryProvider( CustomDictionaryProvider provider ) {
        customDictionaryProvider = provider;
    }

    /**
     * @param baseURL where the dictionaries are
     * @param activeLocale the language to use, e.g. "de_DE", or null for the default
     */
    public static void registerDictionaries( URL baseURL, String activeLocale ) {
        dictionaryBase = baseURL;
        Locale old = locale;
        locale = activeLocale == null || activeLocale.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag( activeLocale.replace( '_', '-' ) );
        if( !locale.equals( old ) ) {
            LanguageChangeEvent ev = new LanguageChangeEvent( locale, old );
            for( LanguageChangeListener l : LISTENERS ) {
                l.languageChanged( ev );
            }
        }
    }

    /**
     * @param listener told when the language changes
     */
    public static void addLanguageChangeLister( LanguageChangeListener listener ) {
        LISTENERS.add( listener );
    }

    /**
     * @param text a text component
     * @param enable true if the text is checked while typing
     */
    public static void enableAutoSpell( JTextComponent text, boolean enable ) {
        text.putClientProperty( "spellcheck.auto", Boolean.valueOf( enable ) );
    }
}
