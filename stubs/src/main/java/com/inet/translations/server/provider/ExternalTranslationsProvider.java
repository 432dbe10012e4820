// Stand-in for the platform's external translation service, written from the program's calls; not the maker's code.
package com.inet.translations.server.provider;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import com.inet.classloader.translations.TranslationKey;
import com.inet.translations.server.model.TranslationsEntry;

/**
 * A service that translates texts, e.g. a machine translation. Plugins register it at the plugin manager; here the
 * translations plugin registers one that is not configured.
 */
public interface ExternalTranslationsProvider {

    /** @return the unique name */
    String getExtensionName();

    /** @return the name to show, null for the unique name */
    String getDisplayName();

    /** @return whether the service can be used now */
    boolean isAvailable();

    /** @return the languages it translates into */
    Collection<String> getSupportedLanguages();

    /**
     * Translates the texts and sets their translations.
     * @param sourceLanguage the language of the texts, "auto" to detect it
     * @param targetLanguage the language to translate into
     * @param entries the texts
     * @throws IOException if the service fails
     */
    void doTranslation( String sourceLanguage, String targetLanguage, Map<TranslationKey, TranslationsEntry> entries ) throws IOException;
}
