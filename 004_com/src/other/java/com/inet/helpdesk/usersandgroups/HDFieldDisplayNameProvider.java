/*
 * Resolves display names for user fields. Built-in fields use the shared I18n resource bundle, and
 * custom fields use translation texts stored under the "helpdesk" plugin id. For a custom field
 * the current thread's client language is tried first, then English, then the field key wrapped in
 * dollar signs. If loading the translations fails with an SQLException, the key wrapped in
 * exclamation marks is returned.
 */
package com.inet.helpdesk.usersandgroups;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

/**
 * {@link FieldDisplayNameProvider}
 */
public class HDFieldDisplayNameProvider {

    /**
     * The plugin id
     */
    public static final String PLUGIN_ID = "helpdesk";

    /**
     * {@link I18nMessages}
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.usersandgroups.i18n.LanguageResources",
            HDFieldDisplayNameProvider.class);

    /**
     * Get a display text for a field.
     *
     * @param key the key of the field
     * @return the display text
     */
    public static String getDisplayNameForField(String key) {
        return FieldDisplayNameProvider.getDisplayNameFor(MSG, key);
    }

    /**
     * Get a display text for a field.
     *
     * @param field the field
     * @return the display text
     */
    public static String getDisplayNameForCustomField(Field<?> field) {
        // Looked up from the plugin manager on every call rather than cached.
        TranslationTextConnector translationTextConnector = ServerPluginManager.getInstance()
                .getSingleInstance(TranslationTextConnector.class);
        try {
            Map<String, String> translations = translationTextConnector.getTranslationTexts(PLUGIN_ID,
                    HDFieldLocator.getTranslationKeyForNewField(field));
            // The map is keyed by language code. For a thread locale of de_DE the lookup uses
            // "de", and if that is missing, "en" is tried next.
            String translation = translations.get(ClientLocale.getThreadLocale().getLanguage());
            if (translation != null) {
                return translation;
            }
            // A field with key "priority" that has no German or English text yields "$priority$".
            // This keeps a missing translation apart from a load failure.
            return translations.getOrDefault(Locale.ENGLISH.getLanguage(), "$" + field.getKey() + "$");
        } catch (SQLException ex) {
            HDLogger.error("Could not load display name for field with key \"" + field.getKey()
                    + "\" because of following problem:");
            HDLogger.error(ex);
        }
        // Reached only after an SQLException, which has already been logged.
        return "!" + field.getKey() + "!";
    }
}
