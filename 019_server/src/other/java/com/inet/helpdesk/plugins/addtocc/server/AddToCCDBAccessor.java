/*
 * Renames a ticket field while its label still has its initial value. It reads the "de"
 * translation for old setting ID 20, and if that equals "Auftrag Feld 4" it writes "Interested
 * Parties" to each language except "xx". It then updates the description row for the same ID in
 * tblSettings. Once the "de" text no longer matches, later calls skip all writes. Any failure is
 * logged and rethrown as an IOException that carries only the message.
 */
package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.shared.util.TranslationAdapter;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

public class AddToCCDBAccessor {

    private ConnectionFactory connFactory;
    /**
     * Parameter 1 is the new description and parameter 2 is the setting ID.
     */
    private final static String QUERY_UPDATE_BESCHREIBUNG = "update tblSettings set Beschreibung = ? WHERE SetID = ?";
    private final static int OLD_FIELD_ID_TO_CHECK = 20;
    private final static String INITIAL_FIELD_NAME = "Auftrag Feld 4";

    AddToCCDBAccessor(ConnectionFactory connFactory) {
        this.connFactory = connFactory;
    }

    void changeFieldNameIfNeeded() throws IOException {
        try {
            // Requires a running ServerPluginManager that can supply a TranslationTextConnector.
            TranslationTextConnector ttc = ServerPluginManager.getInstance().getSingleInstance(TranslationTextConnector.class);
            String textKey = TranslationAdapter.getTranslationKeyForOldSetID(OLD_FIELD_ID_TO_CHECK);

            String text = ttc.getTranslationText("helpdesk", textKey, "de");
            // A missing translation returns null, so nothing is changed.
            if (text != null && text.equals(INITIAL_FIELD_NAME)) {
                // Rename the field in every language except "xx".
                List<String> languageKeys = ttc.getLanguages();

                for (String language : languageKeys) {
                    if (!language.equals("xx"))
                        ttc.saveTranslationText("helpdesk", textKey, language, "Interested Parties");
                }

                // Translations are saved before this update, so if the update fails the labels are
                // already renamed and the next call will skip both steps. Try-with-resources
                // closes the statement and the connection even when executeUpdate throws.
                try (Connection conn = connFactory.getConnection()) {
                    try (PreparedStatement stmt = conn.prepareStatement(QUERY_UPDATE_BESCHREIBUNG);) {
                        stmt.setString(1, "Spezielles Feld, welches benutzt wird, um Benutzer als automatisches CC bei Antwort-Emails einzutragen.");
                        stmt.setInt(2, OLD_FIELD_ID_TO_CHECK);
                        stmt.executeUpdate();
                    }
                }
            }

        } catch (Exception ex) {
            HDLogger.error(ex);
            // The original exception's stack is logged on the line above; only its message travels
            // on.
            throw new IOException(ex.getMessage());
        }
    }
}
