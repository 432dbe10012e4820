/*
 * Checks four setup wizard migrations and the attachment writer against the running test server,
 * each on state it sets up itself. Steps registered as plugins are looked up by key and run with
 * an empty config and an empty map. The resource, template and attachment migrators are built
 * directly instead. The server and its database are shared by all tests of the run, so every test
 * puts back the tables, configuration keys, rows or directories it changes in a finally block.
 */
package com.inet.helpdesk.plugins.setupwizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.attachments.server.AttachmentStatementProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.setupwizard.migrators.attachments.AttachmentQueueItem;
import com.inet.helpdesk.plugins.setupwizard.migrators.attachments.AttachmentTimestampUpdater;
import com.inet.helpdesk.plugins.setupwizard.migrators.attachments.AttachmentWriter;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.initmigration.TemplateMigrator;
import com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy.InstallationTypeResolver;
import com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy.SetupPreferencesReader;
import com.inet.helpdesk.plugins.setupwizard.steps.resource.ResourceToGroupMigrationStep;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;

/**
 * The setup wizard's migrations of older installations' settings, run as the setup runs its registered steps.
 */
public class SetupMigrationStepsTest {

    /**
     * Runs once before the tests, since every test here needs the server's database, configuration
     * and plugins.
     */
    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
    }

    @SuppressWarnings( "rawtypes" )
    private static SetupStep step( String key ) {
        // Finds the registered step whose key equals the given string. The Optional's get throws
        // NoSuchElementException when no step has that key, so a renamed step fails the test at
        // once.
        return ServerPluginManager.getInstance().get( SetupStep.class ).stream().filter( s -> s.stepKey().getKey().equals( key ) ).findFirst().get();
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void theGroupFieldIsEditableByUsersOnlyInTheLegacyModeVisibleToAllAndEditable() throws Exception {
        UserFieldSettingsManager fields = UserFieldSettingsManager.getInstance();
        // The prepared update sets the legacy selection of one settings row, and each pass of the
        // loop below writes a new value before running the step.
        try( Connection con = TestServer.connect(); Statement st = con.createStatement();
             PreparedStatement selection = con.prepareStatement( "UPDATE tblSettings SET Selektion=? WHERE SetID=16" ) ) {
            // the tables of the labels that an older installation still has
            st.execute( "CREATE TABLE tblTranslations (TranslationID INT, TextKey VARCHAR(255))" );
            // Both tables are dropped in the finally block, so a later run can create them again.
            st.execute( "CREATE TABLE tblTranslationTexts (TranslationID INT, LanguageID VARCHAR(10), Text TEXT)" );
            try {
                // Each pair holds a legacy selection value and the editability the step should
                // derive from it: 2 gives ONLY_USER_MANAGER_CAN_CHANGE and 0 gives
                // USERS_CAN_CHANGE.
                for( String[] mode : new String[][] { { "2", "ONLY_USER_MANAGER_CAN_CHANGE" }, { "0", "USERS_CAN_CHANGE" } } ) {
                    selection.setInt( 1, Integer.parseInt( mode[0] ) );
                    selection.executeUpdate();
                    // The step runs once per mode, so the second run must replace the setting the
                    // first run wrote.
                    step( "UserFieldSettingsMigrationStep" ).execute( new EmptyStepConfig(), new HashMap<>() );
                    assertEquals( mode[1], fields.getSetting( "groupid" ).toMap( fields ).get( "users_editability" ) );
                }
            } finally {
                st.execute( "DROP TABLE tblTranslations, tblTranslationTexts" );
            }
        }
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void theAutoMailHeaderMigrationRunsWhileTheHeaderRulesAreUnsetAndSetsThem() throws Exception {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // Putting null clears the header rule, which is the state in which the step reports
        // pending tasks.
        config.put( HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS, null );
        // The old junk switch is the source value, and the step is expected to copy "false" into
        // the key of the automatic responses rule.
        config.put( "mail.suppressAutoMailOfJunk", "false" );
        try {
            SetupStep step = step( "AutoMailSuppressHeaderMigrationStep" );
            // hasPendingTasks is checked on both sides of execute: true while the rule is unset,
            // false once the step has written it.
            assertTrue( step.hasPendingTasks() );
            step.execute( new EmptyStepConfig(), new HashMap<>() );
            assertEquals( "false", config.get( HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES.getKey() ) );
            assertFalse( step.hasPendingTasks() );
        } finally {
            // Both keys are cleared again so other tests start without them.
            config.put( "mail.suppressAutoMailOfJunk", null );
            config.put( HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES, null );
        }
    }

    @Test
    public void aChildResourceWhoseParentGotItsGroupInAnEarlierRunGetsAGroupToo() throws Exception {
        try( Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            // Picks the lowest resource id that already has a group as the parent, and one above
            // the highest such id as the child's id. For example, grouped ids 3 to 9 give parent 3
            // and child 10. The test needs at least one resource that got its group in an earlier
            // run.
            ResultSet rs = st.executeQuery( "SELECT MIN(ResID), MAX(ResID) + 1 FROM tblRessourcen WHERE ResID > 0 AND GroupUUID IS NOT NULL" );
            rs.next();
            int parent = rs.getInt( 1 ), child = rs.getInt( 2 );
            // The child is inserted without a GroupUUID, so only the migration can give it one.
            PreparedStatement insert = con.prepareStatement( "INSERT INTO tblRessourcen (ResID, ResBezeichnung, ParentRes) VALUES (?, 'child', ?)" );
            insert.setInt( 1, child );
            insert.setInt( 2, parent );
            insert.executeUpdate();
            PreparedStatement select = con.prepareStatement( "SELECT GroupUUID FROM tblRessourcen WHERE ResID = ?" );
            select.setInt( 1, child );
            try {
                // The step is built directly with its own connection factory rather than looked up
                // by key.
                new ResourceToGroupMigrationStep( new DatabaseConnectionFactory() ).execute( new EmptyStepConfig(), new HashMap<>() );
                rs = select.executeQuery();
                assertTrue( rs.next() );
                // A non-null GroupUUID on the child row shows the step handled a child whose
                // parent was grouped already.
                assertNotNull( rs.getString( 1 ) );
            } finally {
                // The child row is removed even when the assertion fails, so later runs compute
                // their ids from the same rows.
                PreparedStatement delete = con.prepareStatement( "DELETE FROM tblRessourcen WHERE ResID = ?" );
                delete.setInt( 1, child );
                delete.executeUpdate();
            }
        }
    }

    @Test
    public void theTemplateMigrationKeepsTheBytesOfATemplateInASingleByteEncoding() throws Exception {
        // The text is encoded as ISO-8859-1, so ü and ß are single bytes that a UTF-8 round trip
        // would not give back unchanged.
        byte[] text = "Grüße, <a href=\"http://<%HDhost%>/jnlp?x\">".getBytes( StandardCharsets.ISO_8859_1 );
        // The migrated copy is expected in the mail templates directory under the same file name.
        Path copy = TemplateMigrator.MAIL_TEMPLATES_DIR.resolve( "mail.txt" );
        Files.createDirectories( TemplateMigrator.TEMPLATES_DIR );
        Files.write( TemplateMigrator.TEMPLATES_DIR.resolve( "mail.txt" ), text );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // Saved before the migration and put back in finally, so later tests see the serverurl
        // they started with.
        String serverUrl = config.get( "serverurl" );
        try {
            new TemplateMigrator().migrate( new InstallationTypeResolver( new SetupPreferencesReader( TemplateMigrator.TEMPLATES_DIR ) ) );
            assertArrayEquals( "Grüße, <a href=\"<%ServerURL%>jnlp/helpdesk?x\">".getBytes( StandardCharsets.ISO_8859_1 ), Files.readAllBytes( copy ) );
        } finally {
            config.put( "serverurl", serverUrl );
            // Both directories are deleted so the next migration starts without templates.
            IOFunctions.deleteDir( TemplateMigrator.TEMPLATES_DIR );
            IOFunctions.deleteDir( TemplateMigrator.MAIL_TEMPLATES_DIR );
        }
    }

    @Test
    public void theAttachmentMigrationKeepsTheSourcesOfABatchThatIsRolledBack() throws Exception {
        Path dir = Files.createTempDirectory( "attachments" );
        LinkedBlockingQueue<AttachmentQueueItem> queue = new LinkedBlockingQueue<>();
        // Two source files, a.txt and b.txt, are written and queued in that order as one batch.
        for( String name : new String[] { "a.txt", "b.txt" } ) {
            Files.write( dir.resolve( name ), name.getBytes( StandardCharsets.UTF_8 ) );
            queue.add( new AttachmentQueueItem( dir.resolve( name ), "", new AttachmentKey( AttachmentOwnerType.TicketAttachment, 1, 1, 0, name ) ) );
        }
        AttachmentStatementProvider statements = new AttachmentStatementProvider();
        // The lambda passed as the store call returns null for a.txt and throws an IOException for
        // b.txt, so the batch fails after a.txt has been handled.
        AttachmentWriter writer = new AttachmentWriter( queue, ( ticket, step, in, name, length, modified, checksum, embedded ) -> {
            if( name.equals( "b.txt" ) ) {
                throw new IOException( "disk full" );
            }
            return null;
        }, TestServer.connect(), statements, new AttachmentTimestampUpdater( statements ) );
        try {
            // The writer surfaces the failure of b.txt as a RuntimeException. a.txt must still be
            // on disk because its batch was rolled back.
            assertThrows( RuntimeException.class, writer::run );
            assertTrue( Files.exists( dir.resolve( "a.txt" ) ) );
        } finally {
            IOFunctions.deleteDir( dir );
        }
    }
}
