package com.inet.helpdesk.plugins.setupwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.TestServer;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;

/**
 * The setup wizard's migrations of older installations' settings, run as the setup runs its registered steps.
 */
public class SetupMigrationStepsTest {

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
    }

    @SuppressWarnings( "rawtypes" )
    private static SetupStep step( String key ) {
        return ServerPluginManager.getInstance().get( SetupStep.class ).stream().filter( s -> s.stepKey().getKey().equals( key ) ).findFirst().get();
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void theGroupFieldIsEditableByUsersOnlyInTheLegacyModeVisibleToAllAndEditable() throws Exception {
        UserFieldSettingsManager fields = UserFieldSettingsManager.getInstance();
        try( Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            // the tables of the labels that an older installation still has
            st.execute( "CREATE TABLE tblTranslations (TranslationID INT, TextKey VARCHAR(255))" );
            st.execute( "CREATE TABLE tblTranslationTexts (TranslationID INT, LanguageID VARCHAR(10), Text TEXT)" );
            for( String[] mode : new String[][] { { "2", "ONLY_USER_MANAGER_CAN_CHANGE" }, { "0", "USERS_CAN_CHANGE" } } ) {
                st.executeUpdate( "UPDATE tblSettings SET Selektion=" + mode[0] + " WHERE SetID=16" );
                step( "UserFieldSettingsMigrationStep" ).execute( new EmptyStepConfig(), new HashMap<>() );
                assertEquals( mode[1], fields.getSetting( "groupid" ).toMap( fields ).get( "users_editability" ) );
            }
            st.execute( "DROP TABLE tblTranslations, tblTranslationTexts" );
        }
    }
}
