package com.inet.helpdesk.plugins.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.persistence.MaintenanceMode;

/**
 * The maintenance page as an administrator uses it: a backup holds the files of the program's backup tasks and the
 * configuration without the vetoed keys, and the database moves to a new MariaDB database (TestServer.DB + "_move",
 * which the tests' account has grants for), which the server uses from then on, with its start-up part running again
 * and the maintenance mode ended after the restart of the node that the move, and then a restore, ask for. The move is
 * last: afterwards the server runs on the new database.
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
}
