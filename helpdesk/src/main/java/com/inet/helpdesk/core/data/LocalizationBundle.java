package com.inet.helpdesk.core.data;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.model.general.Localization;

import java.util.Locale;

/**
 * Dieses Interface definiert alle Methoden, welche die Abfrage von Lokalisierungselementen ermöglichen
 *
 */
public interface LocalizationBundle
{

    /**
     * Gibt die mit dem übergebenen Key assoziierte Übersetzung zurück.
     *
     * @param key
     *            Key, dessen Übersetzung zurückgegeben werden soll.
     * @return Übersetzung für den übergebenen Key bzw. null, wenn für diesen keine Übersetzung vorhanden ist.
     */
    String getTranslation( String key );

    /**
     * Für den übergebenen Key wird eine Übersetzung von i18n geholt. Diese wird für alle Platzhalter in der Übersetzung
     * mit den übergebenen Objekten gefüllt.
     *
     * @param key
     *            Key, für welchen eine Übersetzung und ggf. ausgefüllte Platzhalter zurückgegeben werden soll.
     * @param replaceObjects
     *            Objekte, welche in der Übersetzung verwendet werden sollen.
     * @param i18n
     *            I18nMessages, von welcher die Übersetzung geholt werden soll.
     * @return Übersetzung des übergebenen Keys mit ausgefüllten Platzhaltern.
     * @see #getTranslation(String)
     */
    String getTranslation( String key, Object[] replaceObjects, I18nMessages i18n );

    /**
     * Die beim Request zu bevorzugende Lokalisierung wird in einer Lokalisierungsinstanz zurückgegeben.
     *
     * @param locale
     *            Lokalisierung, für welche die Instanz zurückgegeben werden soll.
     * @return Instanz der bevorzugten Lokalisierung.
     * @see Localization
     */
    Localization getInstance( Locale locale );

    /**
     * @param locale the language
     * @param translationTextConnector the translations of the texts that users entered
     * @return the translations in the language
     */
    default Localization getInstance( Locale locale, TranslationTextConnector translationTextConnector )
    {
        return getInstance( locale );
    }
}
