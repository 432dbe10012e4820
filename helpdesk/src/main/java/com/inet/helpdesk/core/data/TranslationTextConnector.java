package com.inet.helpdesk.core.data;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The translations of the texts that users enter (e.g. the names of field values), by plugin, key and
 * language; registered at the server plugin manager.
 */
public interface TranslationTextConnector
{
    /**
     * @return the languages that have translations
     * @throws SQLException if the database fails
     */
    List<String> getLanguages() throws SQLException;

    /**
     * @param pluginID the ID of the plugin
     * @param textKey the key of the text
     * @return the translations by language
     * @throws SQLException if the database fails
     */
    Map<String, String> getTranslationTexts( String pluginID, String textKey ) throws SQLException;

    /**
     * @param pluginID the ID of the plugin
     * @param textKey the key of the text
     * @param languageID the language
     * @return the translation, null if there is none
     * @throws SQLException if the database fails
     */
    String getTranslationText( String pluginID, String textKey, String languageID ) throws SQLException;

    /**
     * @param pluginID the ID of the plugin
     * @param textKey the key of the text
     * @throws SQLException if the database fails
     */
    void deleteTranslationTexts( String pluginID, String textKey ) throws SQLException;

    /**
     * @param pluginID the ID of the plugin
     * @param textKey the key of the text
     * @param lang the language
     * @param value the translation
     * @throws SQLException if the database fails
     */
    void saveTranslationText( String pluginID, String textKey, String lang, String value ) throws SQLException;

    /**
     * @param pluginID the ID of the plugin
     * @param textKey the key of the text
     * @param texts the translations by language
     * @throws SQLException if the database fails
     */
    void saveTranslationTexts( String pluginID, String textKey, Map<String, String> texts ) throws SQLException;
}
