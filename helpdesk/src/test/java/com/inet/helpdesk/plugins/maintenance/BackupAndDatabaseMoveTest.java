package com.inet.helpdesk.plugins.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;
import com.inet.persistence.MaintenanceMode;

/**
 * The maintenance page as an administrator uses it: a backup holds the files of the program's backup tasks and the
 * configuration without the vetoed keys, and the database moves to a new MariaDB database (TestServer.DB + "_move",
 * which the tests' account has grants for), which the server uses from then on, with its start-up part running again
 * and the maintenance mode ended after the restart of the node that the move, and then a restore, ask for. The move is
 * last: afterwards the server runs on the new database. A restore of the configuration puts its user field labels in force.
 */
public class BackupAndDatabaseMoveTest {

    @Test
    public void aBackupHoldsTheTasksFilesAndTheDatabaseMovesToANewOne() throws Exception {
        TestServer.start();
        WebClient web = WebClient.admin( "mover" );
        int before = web.ticket( "Moving day", "Before the move" );
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.SETUP_LAST_MIGRATED_VERSION, "1.0" );

        String backup = web.call( "/maintenance", "maintenance.backup", "{}" ).replace( "\"", "" );
        try( ZipFile zip = new ZipFile( Path.of( System.getProperty( "helpdesk.datadir" ), "backups", backup ).toFile() ) ) {
            Set<String> files = zip.stream().map( entry -> entry.getName() ).collect( Collectors.toSet() );
            assertTrue( files.containsAll( List.of( "forms.forms/forms.zip", "helpdesk.mailtemplates/mailtemplates.zip", "helpdesk.attachments/attachments.zip",
                                                    "helpdesk.triggers/triggers.zip", "ticketfieldsettingsbackup/ticketfieldsettings.zip", "helpdesk.client/client.zip" ) ), files.toString() );
            String configuration = new String( zip.getInputStream( zip.getEntry( "configuration/configuration.properties" ) ).readAllBytes() );
            assertTrue( configuration.contains( "dbsConfigs=" ) && !configuration.contains( HDConfigKeys.SETUP_LAST_MIGRATED_VERSION.getKey() ), configuration );
        }

        String target = TestServer.DB + "_move";
        try( Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            st.execute( "DROP DATABASE IF EXISTS `" + target + "`" );
        }
        String settings = "{\"driver\":\"mariadb\",\"host\":\"localhost\",\"port\":\"3306\",\"catalog\":\"" + target
                        + "\",\"user\":\"helpdesk\",\"password\":\"helpdesk\",\"useraction\":\"existing\",\"requestid\":1}";
        web.call( "/maintenance", "maintenance_dbmigration_validatedbsettings", settings );
        web.call( "/maintenance", "maintenance_dbmigration_startdbmigration", settings );
        WebClient.poll( "\"running\":false", () -> web.call( "/maintenance", "maintenance_dbmigration_getmigrationstatus", "{}" ) );
        WebClient.poll( "NONE", () -> MaintenanceMode.getState().name() );
        String status = web.call( "/maintenance", "maintenance_dbmigration_getmigrationstatus", "{}" );
        assertTrue( status.contains( "\"running\":false,\"finished\":true,\"error\":null" ), status );

        // the restart of the node after the move starts the server again: the desktop client's RPC answers
        String start = WebClient.poll( "\"userName\"", () -> web.send( "POST", "/rpc/StartInfo", "null" ).body() );
        assertTrue( start.contains( "\"userName\":\"mover" ), start );
        int after = web.ticket( "Moved", "After the move" );
        assertEquals( List.of( before + " Moving day", after + " Moved" ),
                      TestServer.list( "SELECT CONCAT_WS(' ', AufID, DerBetreff) FROM `" + target + "`.tblAuftraege WHERE AufID IN (" + before + "," + after + ") ORDER BY AufID" ) );
        assertEquals( List.of(), TestServer.list( "SELECT AufID FROM tblAuftraege WHERE AufID=" + after ) );

        // a restore ends with the same restart, and the server runs on
        web.call( "/maintenance", "maintenance.restore", web.call( "/maintenance", "maintenance.backup", "{}" ) );
        assertEquals( MaintenanceMode.NONE, MaintenanceMode.getState() );
        assertTrue( web.ticket( "Restored", "After the restore" ) > after );
    }

    @Test
    public void aRestoreOfTheConfigurationPutsItsUserFieldLabelsInForce() throws Exception {
        TestServer.start();
        WebClient web = WebClient.admin( "restorer" );
        relabel( web, "custom3", "Shoe size" );
        String backup = web.call( "/maintenance", "maintenance.backup", "{}" );
        relabel( web, "custom3", "Glove size" );
        web.call( "/maintenance", "maintenance.restore", backup );
        // the User Fields page shows the restored label, and the next label saved keeps it
        assertEquals( "{\"default\":\"Shoe size\"}", relabel( web, "custom1", "Badge number" ) );
        assertEquals( "Shoe size", ConfigurationManager.getInstance().getCurrent().get( "fieldsettings.UserFields/custom3/@label.default" ) );
    }

    /** Saves the User Fields page with a new label of one field; returns the label of custom3 that the page showed. */
    @SuppressWarnings( "unchecked" )
    private static String relabel( WebClient web, String key, String label ) throws Exception {
        Map<String, Object> page = new Json().fromJson( web.call( "/config", "config.structure", "{\"category\":\"category.fields.user\"}" ), Map.class );
        List<Map<String, String>> rows = (List<Map<String, String>>)((List<Map<String, List<Map<String, Object>>>>)page.get( "propertyGroups" )).get( 0 ).get( "properties" ).get( 0 ).get( "value" );
        String shown = rows.stream().filter( row -> "custom3".equals( row.get( "fieldsettingsKey" ) ) ).findFirst().get().get( "fieldsettingsLabel" );
        rows.stream().filter( row -> key.equals( row.get( "fieldsettingsKey" ) ) ).forEach( row -> row.put( "fieldsettingsLabel", "{\"default\":\"" + label + "\"}" ) );
        web.call( "/config", "config.save", "{\"category\":\"category.fields.user\",\"values\":{\"property.fields.user\":" + new Json().toJson( new Json().toJson( rows ) ) + "}}" );
        return shown;
    }
}
