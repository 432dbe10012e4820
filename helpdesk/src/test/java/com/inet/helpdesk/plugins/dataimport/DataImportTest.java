/*
 * Checks the save handler of the user-import page. It stores an entry in the connector's
 * user-import map keyed by name and gives it a uid. It refuses a second entry of the same name and
 * a half-hourly schedule whose start and end hour match, and it updates an entry that comes back
 * with its id. The second test clears a stored uid and shows that the page's name-based id still
 * finds the entry. Both tests use the connector found once in start.
 */
package com.inet.helpdesk.plugins.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule.MainTimeOption;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry.MappingEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.UserImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.handler.FieldDescription;
import com.inet.helpdesk.plugins.dataimport.server.handler.SaveUserImportHandler;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;

/**
 * An administrator sets up a user import from a database table on the data import page: the page's save handler
 * checks the entry and stores it as the core's import configuration.
 */
public class DataImportTest {

    /**
     * The data import connector found after the server starts; saved entries are read back from
     * its user-import map.
     */
    private static DataImportConnector connector;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        connector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
    }

    /**
     * Builds a user import on database connection HR and table people, with one mapping of the
     * Username field to column login; when, from and to fill the schedule's option and hours.
     */
    private static UserImportEntry entry( String name, MainTimeOption when, int from, int to ) {
        UserImportEntry entry = new UserImportEntry( name );
        entry.setConnection( new ConnectionEntry( DataImportConnector.ConnectionType.database, "HR" ) );
        entry.setTable( "people" );
        entry.setMapping( new ArrayList<>( List.of( new MappingEntry( new FieldDescription( "Username", "Login" ), "login" ) ) ) );
        DataImportSchedule schedule = new DataImportSchedule();
        schedule.setMainImportTimeOption( when );
        schedule.setStartHour( from );
        schedule.setEndHour( to );
        entry.setSchedule( schedule );
        return entry;
    }

    @Test
    public void aUserImportIsSavedOnceByItsName() throws Exception {
        SaveUserImportHandler save = new SaveUserImportHandler();
        // A new entry has no id, so the handler stores it as a new import.
        save.invoke( connector, entry( "Staff", MainTimeOption.MANUAL, 0, 0 ) );

        UserImportConfigInfo stored = connector.getUserImports().get( "Staff" );
        // The uid handed out on the first save; it is used below to update the entry.
        String id = stored.getUid();
        assertEquals( "people", stored.getTable() );
        assertEquals( "HR", stored.getConnectionName() );

        // a second import of the same name, and a half-hourly import that starts and ends at the same hour
        assertThrows( ClientMessageException.class, () -> save.invoke( connector, entry( "Staff", MainTimeOption.MANUAL, 0, 0 ) ) );
        // Start hour 8 and end hour 8 with the half-hourly option are refused, even though the
        // name Night is new.
        assertThrows( ClientMessageException.class, () -> save.invoke( connector, entry( "Night", MainTimeOption.HALFHOUR, 8, 8 ) ) );
        // saved again under its id, the import keeps its name and id
        UserImportEntry again = entry( "Staff", MainTimeOption.DAILY, 0, 0 );
        // With the stored uid, the handler treats the entry as the existing Staff import, not as a
        // duplicate name.
        again.setId( id );
        save.invoke( connector, again );
        // The uid is unchanged, and the new DAILY option has replaced MANUAL.
        assertEquals( id, connector.getUserImports().get( "Staff" ).getUid() );
        assertEquals( MainTimeOption.DAILY, connector.getUserImports().get( "Staff" ).getSchedule().getMainOption() );
    }

    @Test
    public void anImportStoredWithoutAnIdIsSavedAgainUnderItsNameId() throws Exception {
        SaveUserImportHandler save = new SaveUserImportHandler();
        save.invoke( connector, entry( "Legacy", MainTimeOption.MANUAL, 0, 0 ) );
        UserImportConfigInfoMap imports = connector.getUserImports();
        // Clears the uid and saves the map back, so the import is stored with no id.
        imports.get( "Legacy" ).setUid( null );
        connector.saveUserImports( imports );

        // the page names an import without a uid "USER.<name>"
        UserImportEntry again = entry( "Legacy", MainTimeOption.DAILY, 0, 0 );
        again.setId( "USER.Legacy" );
        // Saved with the name-based id, the entry updates the stored Legacy import without a
        // duplicate-name refusal.
        save.invoke( connector, again );
        assertEquals( MainTimeOption.DAILY, connector.getUserImports().get( "Legacy" ).getSchedule().getMainOption() );
    }
}
