// Stand-in for the platform's translations plugin and its machine translation (an outside service; not configured
// here), written from the program's calls; not the maker's code.
package com.inet.translations.server;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.inet.classloader.translations.TranslationKey;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.translations.server.model.TranslationsEntry;
import com.inet.translations.server.provider.ExternalTranslationsProvider;

/**
 * The platform plugin "translations": it makes the translation service count as loaded, so that the program offers
 * the translation of ticket steps (the ticket list's service method "ticketlist.ticketpagesteptranslation"). It
 * registers the machine translation, an outside service that no account is configured for: it is offered for every
 * language and answers each translation with the error that it is not configured.
 */
@PluginInfo( id = "translations", version = "1.0" )
public class TranslationsServerPlugin extends EmptyServerPlugin {

    /** The error of every translation. */
    public static final String NOT_CONFIGURED = "The translation service is not configured.";

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( ExternalTranslationsProvider.class, new ExternalTranslationsProvider() {

            @Override
            public String getExtensionName() {
                return "machinetranslation";
            }

            @Override
            public String getDisplayName() {
                return "Machine translation";
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public Collection<String> getSupportedLanguages() {
                return List.of( Locale.getISOLanguages() );
            }

            @Override
            public void doTranslation( String sourceLanguage, String targetLanguage, Map<TranslationKey, TranslationsEntry> entries ) throws IOException {
                throw new IOException( NOT_CONFIGURED );
            }
        } );
    }
}
