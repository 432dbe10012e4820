/*
 * Runs a device import end to end. The test creates a system-login user and a source table with
 * two rows, saves a device import through the page's save handler, and runs the importer directly
 * with a job that collects counts and errors. The row whose owner column names that user's login
 * becomes a device bound to the user's id. The row naming no user is counted as missing a
 * reference.
 */
package com.inet.helpdesk.plugins.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry.MappingEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.DeviceImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.DeviceType;
import com.inet.helpdesk.plugins.dataimport.server.handler.FieldDescription;
import com.inet.helpdesk.plugins.dataimport.server.handler.SaveDeviceImportHandler;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.automatic.GeraeteImporter;

/**
 * An administrator imports devices from a database table: each row becomes a device of the user whose system login
 * the row names; the importer looks the users up by the IDs that the user manager lists.
 */
public class DeviceImportTest {

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void aDeviceImportReadsItsRowsAndFindsTheirUsers() throws Exception {
        // nanoTime makes the login new on each run, so the account can be created even when the
        // server already holds earlier ones.
        String login = "dom/devowner" + System.nanoTime();
        // A system login with no password; the importer matches the rows' owner values against
        // logins like this one.
        UserAccount owner = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(), new LoginSettings( "system", login, null ) );
        try( Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            // The table is created if needed and then emptied, so only the two rows inserted below
            // are read.
            st.execute( "CREATE TABLE IF NOT EXISTS devsrc (id INT PRIMARY KEY, name VARCHAR(50), owner VARCHAR(50))" );
            st.execute( "DELETE FROM devsrc" );
            // Row 2 names the login nobody, which no account has.
            st.execute( "INSERT INTO devsrc VALUES (1, 'PC-ONE', '" + login + "'), (2, 'PC-TWO', 'nobody')" );
        }
        DataImportConnector connector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
        DeviceImportEntry entry = new DeviceImportEntry( "Devices" );
        // The import reads table devsrc through the database connection named HDS.
        entry.setConnection( new ConnectionEntry( DataImportConnector.ConnectionType.database, "HDS" ) );
        entry.setTable( "devsrc" );
        entry.setDeviceType( new DeviceType( 1, "Computer", null ) );
        // Column id identifies a row as a device, and column owner holds the login of its user.
        entry.setUniqueKey( "id" );
        entry.setUsername( "owner" );
        entry.setMapping( new ArrayList<>( List.of( new MappingEntry( new FieldDescription( "name", "Name" ), "name" ) ) ) );
        entry.setSchedule( new DataImportSchedule() );
        // Saving stores the entry under its name, and the importer fetches it from there below.
        new SaveDeviceImportHandler().invoke( connector, entry );

        DataImportJob job = new DataImportJob();
        // runNow gets the stored entry, its name and the job that records the result.
        new GeraeteImporter().runNow( connector.getDeviceImports().get( "Devices" ), "Devices", job );
        // The job's error doubles as the failure message.
        assertNull( job.getError(), job.getError() );
        // both rows are read; the one whose login names no user is left out
        assertEquals( 2, job.getEntriesCount() );
        // That one row is counted as missing a reference.
        assertEquals( 1, job.getEntriesMissingReference() );
        // CONCAT_WS joins name and user id with one space; only PC-ONE is stored, bound to the id
        // that HDUsersAndGroups gives for the owner.
        assertEquals( List.of( "PC-ONE " + HDUsersAndGroups.getUserID( owner ) ),
                      TestServer.list( "SELECT CONCAT_WS(' ', GerBezeichnung, UserID) FROM tblGeraeteBestand WHERE GerBezeichnung LIKE 'PC-%'" ) );
    }
}
