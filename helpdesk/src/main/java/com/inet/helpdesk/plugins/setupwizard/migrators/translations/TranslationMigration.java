/*
 * Moves label texts from tblSprachLabels into tblTranslations and tblTranslationTexts, then drops
 * the old table, all inside one DatabaseTransactionUtils.executeAsTransaction callback. migrate
 * first creates one helpdesk key row per distinct SetID, then copies each label by looking up that
 * key row through its TextKey, so the first pass must finish before the second. Key names come
 * from HDFieldLocator, with fallbackKey used when the lookup throws, and both passes must derive
 * the same key for a SetID or the texts find no key row. oldTableExists gates the whole process
 * and also tells TranslationMigrationStep whether work remains.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.translations;

import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseSettingsExtractor;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.HdDatabaseCheck;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.setupwizard.api.SetupLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Migration of old translations to new translation tables.
 *
 */
public class TranslationMigration
{

    /**
     * Migrate the old translations to the new translations and drop the old table.
     * Does nothing if the old table is not present.
     * @param factoy to connect to the database
     * @param settingsExtractor the database settings extractor
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    @SuppressWarnings( "resource" )
    public static void migrate( DatabaseConnectionFactory factoy, DatabaseSettingsExtractor settingsExtractor )
            throws ClassNotFoundException, SQLException
    {
        // Once a run succeeds the table is gone, so a later call returns here before opening a
        // connection.
        if( !oldTableExists( factoy ) )
        {
            SetupLogger.LOGGER.warn(
                    "[TranslationMigration] old table tblSprachlabels does not exists - NOTHING TO DO." );
            return;
        }
        try( Connection connection = factoy.getConnectionFromCurrentConfiguration() )
        {
            DatabaseTransactionUtils.executeAsTransaction( connection, c -> {

                try( PreparedStatement statment = c.prepareStatement( "Select distinct SetID from tblSprachLabels" );
                        PreparedStatement insertStatement = c
                                .prepareStatement( "insert into tblTranslations (PluginID, TextKey) values (?,?)" ) )
                {
                    try( ResultSet resultSet = statment.executeQuery() )
                    {
                        // PluginID is bound once before the loop; JDBC keeps a bound parameter
                        // across executions, so only the TextKey changes per row.
                        insertStatement.setString( 1, "helpdesk" );
                        while( resultSet.next() )
                        {
                            int oldSetId = resultSet.getInt( "SetID" );
                            // SetID 107 gets no key row. Its labels are still read in the second
                            // pass, but they are copied only if the key derived for 107 there
                            // matches a row created for another SetID.
                            if( oldSetId == 107 )
                            {
                                // 107 is no longer used
                                SetupLogger.LOGGER
                                        .info( String.format(
                                                "[TranslationMigration] Drop SetID %d because is no longer used.",
                                                Integer.valueOf( oldSetId ) ) );
                                continue;
                            }

                            String textKey;
                            try
                            {
                                // If this lookup throws IllegalArgumentException, the catch below
                                // uses fallbackKey instead, so SetID 42 would become '__42'.
                                textKey = HDFieldLocator.getTranslationKeyForSetID( oldSetId );
                                SetupLogger.LOGGER.info( String.format(
                                                                       "[TranslationMigration] SetID %d will become '%s'",
                                                                       Integer.valueOf( oldSetId ),
                                                                       textKey ) );
                            }
                            catch( IllegalArgumentException e )
                            {
                                // unknown SetID: use a generated fallback key
                                textKey = fallbackKey( oldSetId );
                                SetupLogger.LOGGER.warn( String.format(
                                                                       "[TranslationMigration] Unknown SetID: %d - the new TextKey will be '%s'",
                                                                       Integer.valueOf( oldSetId ),
                                                                       textKey ) );
                            }

                            insertStatement.setString( 2, textKey );
                            insertStatement.executeUpdate();
                        }
                    }
                }

                // Second pass: each label row becomes one tblTranslationTexts row. The INSERT ...
                // SELECT resolves TranslationID from the key rows created above, so a label whose
                // TextKey matches no row inserts nothing, and one that matches several rows
                // inserts one text per match.
                try( PreparedStatement statment = c.prepareStatement( "Select SprID, SetID, LabelText from tblSprachLabels" );
                        PreparedStatement insertStatement = c
                                .prepareStatement( "insert into tblTranslationTexts (TranslationID, LanguageID, Text) select TranslationID, ?, ? from tblTranslations where TextKey = ?" ) )
                {

                    try( ResultSet resultSet = statment.executeQuery() )
                    {
                        while( resultSet.next() )
                        {
                            String languageId = resultSet.getString( "SprID" );
                            int oldSetId = resultSet.getInt( "SetID" );
                            String labelText = resultSet.getString( "LabelText" );

                            String textKey;
                            try
                            {
                                // This uses the same derivation as the first pass, fallback
                                // included, so each label lands on the key row created for its
                                // SetID.
                                textKey = HDFieldLocator.getTranslationKeyForSetID( oldSetId );
                            }
                            catch( IllegalArgumentException e )
                            {
                                textKey = fallbackKey( oldSetId );
                            }

                            // SprID is copied unchanged as the LanguageID.
                            insertStatement.setString( 1, languageId );
                            insertStatement.setString( 2, labelText );
                            insertStatement.setString( 3, textKey );
                            insertStatement.executeUpdate();
                        }
                    }
                }
                // The drop is reached only after both passes have finished without an exception;
                // any exception skips it.
                SetupLogger.LOGGER.info( "[TranslationMigration] drop old table" );
                try( Statement stmt = c.createStatement() )
                {
                    stmt.executeUpdate( "DROP TABLE tblSprachLabels" );
                }
                // The callback returns nothing useful, because migrate needs no result.
                return null;
            } );
        }
    }

    /**
     * Builds the key for SetIDs the locator cannot map: '__' followed by the number, so 7 gives
     * '__7'. Both passes call it, which keeps their keys in agreement.
     */
    private static String fallbackKey( int oldSetId )
    {
        return "__" + oldSetId;
    }

    /**
     * Check if the old table tblSprachLabels exists.
     *
     * @param factory to get database connection
     * @return true if the old table exists
     * @throws ClassNotFoundException
     * @throws SQLException connection errors
     */
    public static boolean oldTableExists( DatabaseConnectionFactory factory ) throws ClassNotFoundException, SQLException
    {
        // Only the presence of the table is checked, not its contents, so an empty table still
        // counts as pending and is migrated and dropped.
        return HdDatabaseCheck.tableExists( factory, "tblSprachLabels" );
    }

}
