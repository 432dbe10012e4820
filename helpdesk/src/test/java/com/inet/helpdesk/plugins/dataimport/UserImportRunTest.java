/*
 * Drives a user import through the data import page's web calls. It adds a database connection HR
 * next to HDS, creates the account kim.lee, saves an import that maps login, e-mail and department
 * columns, lists the imports and starts the import. The effect is awaited by polling until
 * kim.lee's e-mail changes. The test then checks the department column and that no row has
 * new.comer's address.
 */
package com.inet.helpdesk.plugins.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A user import as the data import page defines and starts it: from a table of a database connection, it updates the
 * users that have the imported logins; the new users are refused while the licence allows none.
 */
public class UserImportRunTest {

    @Test
    public void anImportFromTheDataImportPageUpdatesTheUsersOfItsLogins() throws Exception {
        TestServer.start();
        try( Connection con = TestServer.connect(); Statement st = con.createStatement() ) {
            // The source table holds two logins: kim.lee, which gets an account below, and
            // new.comer, which has none.
            st.execute( "CREATE TABLE staff (login VARCHAR(50), email VARCHAR(100), dept VARCHAR(50))" );
            st.execute( "INSERT INTO staff VALUES ('kim.lee', 'kim.lee@example.com', 'Accounting'), ('new.comer', 'new.comer@example.com', 'Sales')" );
        }
        // the database connection "HR": the help desk's own database
        String connections = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.DB_CONFIGS );
        // Strips the outer brackets of the stored JSON array, leaving its entries.
        String hds = connections.substring( 1, connections.length() - 1 );
        // Worked case: "[X]" becomes "[X,Y]", where Y is X with the name "HDS" replaced by "HR",
        // so both names point at the same database.
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.DB_CONFIGS, "[" + hds + "," + hds.replace( "\"HDS\"", "\"HR\"" ) + "]" );
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_LASTNAME, "Lee" );
        // A temporary account with only a last name and the system login kim.lee, the value that
        // the import's Username mapping matches.
        UserAccount kim = UserManager.getInstance().createUserAccount( UserAccountType.Temp, data, new LoginSettings( "system", "kim.lee", null ) );
        WebClient web = WebClient.admin( "importer" );

        // Saved with createPermission set; the mapping ties the fields Username, Email and
        // Abteilung to the columns login, email and dept.
        String saved = web.call( "/dataimport", "dataimport_saveuserimport", "{\"name\":\"Staff\",\"type\":\"USER\",\"connection\":{\"connectionType\":\"database\",\"name\":\"HR\"},"
                        + "\"table\":\"staff\",\"createPermission\":true,\"schedule\":{\"mainOption\":\"MANUAL\"},\"mapping\":["
                        + "{\"definedColumn\":{\"key\":\"Username\",\"displayName\":\"Login\"},\"userColumn\":\"login\"},"
                        + "{\"definedColumn\":{\"key\":\"Email\",\"displayName\":\"E-mail\"},\"userColumn\":\"email\"},"
                        + "{\"definedColumn\":{\"key\":\"Abteilung\",\"displayName\":\"Department\"},\"userColumn\":\"dept\"}]}" );
        // Takes the value of the last "id" field in the answer, because the leading .* is greedy;
        // . does not match line breaks.
        String id = saved.replaceAll( ".*\"id\":\"([^\"]+)\".*", "$1" );
        String list = web.call( "/dataimport", "dataimport_getimportlist", "{\"initialRequest\":true}" );
        assertTrue( list.contains( "\"key\":\"Abteilung\"" ) && list.contains( "\"userColumn\":\"dept\"" ), list );
        // The list also offers the fields an import can fill, each with its display name.
        assertTrue( list.contains( "{\"key\":\"Abteilung\",\"displayName\":\"Department\"}" ) && list.contains( "{\"key\":\"Vorname\",\"displayName\":\"First name\"}" ), list );

        // Starts the saved import by its id; the loop below waits for the import's effect, not for
        // this call.
        web.call( "/dataimport", "dataimport_executeimport", "{\"id\":\"" + id + "\",\"type\":\"USER\",\"connection\":{\"connectionType\":\"database\",\"name\":\"HR\"}}" );
        // Waits at most 30 s, checking every 200 ms, and fails with a message once the time is up.
        long end = System.currentTimeMillis() + 30_000;
        while( !"kim.lee@example.com".equals( UserManager.getInstance().getUserAccount( kim.getID() ).getValue( UsersAndGroups.FIELD_EMAIL ) ) ) {
            assertTrue( System.currentTimeMillis() < end, "the user is not updated" );
            Thread.sleep( 200 );
        }
        // The dept value is written to the Abteilung column of the updated user.
        assertEquals( List.of( "Accounting" ), TestServer.list( "SELECT Abteilung FROM tblUser WHERE Email='kim.lee@example.com'" ) );
        // No user row carries new.comer's address.
        assertEquals( List.of(), TestServer.list( "SELECT UsrID FROM tblUser WHERE Email='new.comer@example.com'" ) );
    }
}
