package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * Class for database accesses.
 */
public class AddToCCDBAccessor
{
    private ConnectionFactory connFactory;

    /**
     * SetID 20 is the same id used for the translation key, so the text and the description are
     * kept in step.
     */
    private static final String QUERY_UPDATE_BESCHREIBUNG = "update tblSettings set Beschreibung = ? WHERE SetID = ?";

    private static final int OLD_FIELD_ID_TO_CHECK = 20;

    private static final String INITIAL_FIELD_NAME = "Auftrag Feld 4";


    /**
     *
     * @param connFactory the connection factory
     */
    AddToCCDBAccessor(ConnectionFactory connFactory)
    {
        this.connFactory = connFactory;
    }


    /**
     * CHecks whether the field name should be changed.
     * If the field name is the old standard value, change the name in all languages, except for xx and change the
     * description for this SetID
     * @throws IOException if the field name cannot be changed.
     */
    void changeFieldNameIfNeeded() throws IOException
    {
        try
        {
            TranslationTextConnector ttc = ServerPluginManager.getInstance().getSingleInstance(TranslationTextConnector.class);
            String textKey = HDFieldLocator.getTranslationKeyForSetID(OLD_FIELD_ID_TO_CHECK);
            String text = ttc.getTranslationText("helpdesk", textKey, "de");
            if (text != null && text.equals(INITIAL_FIELD_NAME))
            {
                List<String> languageKeys = ttc.getLanguages();
                for (String language : languageKeys)
                {
                    // The "xx" language is skipped and keeps its text.
                    if (!language.equals("xx"))
                    {
                        ttc.saveTranslationText("helpdesk", textKey, language, "Interested Parties");
                    }
                }

                try (Connection conn = this.connFactory.getConnection();
                        PreparedStatement stmt = conn.prepareStatement(QUERY_UPDATE_BESCHREIBUNG) ) {

                    stmt.setString(1, "Spezielles Feld, welches benutzt wird, um Benutzer als automatisches CC bei Antwort-Emails einzutragen.");
                    stmt.setInt(2, OLD_FIELD_ID_TO_CHECK);
                    stmt.executeUpdate();
                }
            }
        }
        catch( Exception exc )
        {
            // Only the message goes into the IOException, so the full exception is logged here
            // first.
            HDLogger.error(exc);
            throw new IOException(exc.getMessage());
        }
    }
}
