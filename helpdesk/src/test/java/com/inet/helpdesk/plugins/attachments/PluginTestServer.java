package com.inet.helpdesk.plugins.attachments;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.ServerInitializer;

/**
 * The server of the plugins' tests as bin/server starts it, in this JVM: HelpDeskServer with the settings of a new
 * installation (an emptied database hd_plugA_test, a fresh data folder, port 9107). Its setup run makes the schema
 * with the program's own updater (core and plugin structure files); the tests start when it is done. Started once; the tests reach the plugins through
 * what they registered and through HTTP.
 */
public final class PluginTestServer {

    public static final String DB   = "hd_plugA_test";

    public static final int    PORT = 9107;

    private PluginTestServer() {
    }

    /**
     * Starts the server unless it runs, and waits until the start is no longer held back.
     * @throws Exception on errors
     */
    public static synchronized void start() throws Exception {
        if( ServerPluginManager.getInstance().getState() != ServerPluginManagerState.INIT ) {
            try( Connection con = connect(); Statement st = con.createStatement() ) {
                st.execute( "SET FOREIGN_KEY_CHECKS=0" );
                for( String table : list( "SELECT CONCAT(IF(TABLE_TYPE='VIEW','VIEW','TABLE'),' `',TABLE_NAME,'`') FROM information_schema.TABLES WHERE TABLE_SCHEMA='" + DB + "'" ) ) {
                    st.execute( "DROP " + table );
                }
            }
            Path dataDir = Files.createTempDirectory( "helpdesk-plugins" );
            Path config = dataDir.resolve( "config/SYSTEM/helpdesk.properties" );
            Files.createDirectories( config.getParent() );
            Files.writeString( config, "dbsConfigs=[{\"dbName\":\"HDS\",\"driver\":\"mariadb\",\"host\":\"localhost\",\"port\":\"3306\",\"catalog\":\"" + DB
                            + "\",\"sid\":\"\",\"user\":\"helpdesk\",\"encodedPassword\":\"b64:aGVscGRlc2s=\",\"customUrl\":null,\"status\":\"Unknown\"}]\n"
                            + "authentication.settings=[{\"provider\":\"product\",\"userCanRegister\":\"true\"}]\nlistener.port=" + PORT + "\n" );
            System.setProperty( "helpdesk.datadir", dataDir.toString() );
            System.setProperty( "clearreports.config", "SYSTEM/helpdesk" );
            HelpDeskServer.main( new String[0] );
        }
        long end = System.currentTimeMillis() + 120_000;
        while( ServerInitializer.getInstance().getCurrentVeto() != null ) {
            assertTrue( System.currentTimeMillis() < end, "the start is still held back: " + ServerInitializer.getInstance().getCurrentVeto() );
            Thread.sleep( 200 );
        }
        // waits for the setup run that the start began (it holds the lock), then runs what is still pending
        SetupWizardPlugin.runSetup( ServerPluginManager.getInstance() );
    }

    /**
     * @param name the login name, the password is name + "-pw"
     * @param permissions the permissions to give
     * @return a new user account with these permissions
     */
    public static UserAccount user( String name, Permission... permissions ) {
        UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(), new LoginSettings( "product", name, name + "-pw" ) );
        UserManager.getInstance().updateUserPermissions( account.getID(), Set.of( permissions ), Set.of() );
        return UserManager.getInstance().getUserAccount( account.getID() );
    }

    /** @return a new connection to the test database */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection( "jdbc:mariadb://localhost:3306/" + DB, "helpdesk", "helpdesk" );
    }

    /**
     * @param sql a query
     * @return the first column of each row as text
     * @throws SQLException on errors
     */
    public static List<String> list( String sql ) throws SQLException {
        List<String> result = new ArrayList<>();
        try( Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) ) {
            while( rs.next() ) {
                result.add( rs.getString( 1 ) );
            }
        }
        return result;
    }
}
