package com.inet.helpdesk.plugins.taskplanner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.dbupdater.DBUpdater;
import com.inet.helpdesk.HelpDeskServer;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.ServerInitializer;

/**
 * The server for the plugin tests, started once in the JVM as bin/server starts it: HelpDeskServer with the settings
 * of a new installation on a database (hd_plugB_test) that the program's own database updater made from the structure
 * files of the core and the plugins. A server that another test already started is used as it is.
 */
public class PluginTestServer {

    private static int      port     = Integer.getInteger( "plugintest.port", 9108 );

    private static String   database = System.getProperty( "plugintest.db", "hd_plugB_test" );

    /** The structure of the core and of the loaded plugins that have tables of their own. */
    private static final String[] STRUCTURES = { "cmd/installHD71.xml", "com/inet/helpdesk/plugins/ticketprocess/server/plugin/setup/databasestructure.xml",
                                                 "com/inet/helpdesk/plugins/quickticket/setup/databasestructure.xml",
                                                 "com/inet/helpdesk/plugins/knowledgebase/setup/databasestructure.xml",
                                                 "com/inet/helpdesk/plugins/inventory/server/plugin/setup/databasestructure.xml" };

    /** Starts the server unless it runs already and waits until the start is through. */
    public static synchronized void start() throws Exception {
        if( ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.INIT ) {
            try( Connection con = DriverManager.getConnection( "jdbc:mariadb://localhost:3306/", "helpdesk", "helpdesk" ); Statement st = con.createStatement() ) {
                st.execute( "DROP DATABASE IF EXISTS " + database );
                st.execute( "CREATE DATABASE " + database + " CHARACTER SET utf8mb4" );
            }
            for( String structure : STRUCTURES ) {
                Path file = Files.createTempFile( "structure", ".xml" );
                try( InputStream in = PluginTestServer.class.getClassLoader().getResourceAsStream( structure ) ) {
                    Files.copy( in, file, StandardCopyOption.REPLACE_EXISTING );
                }
                String url = "jdbc:mariadb://localhost:3306/" + database;
                DBUpdater.main( new String[] { "-srcurl", url, "-srcuser", "helpdesk", "-srcpassword", "helpdesk", "-srcdbname", database, "-destfile", file.toString() } );
                Files.delete( file );
            }
            Path dataDir = Files.createTempDirectory( "helpdesk-plugins" );
            Path config = dataDir.resolve( "config/SYSTEM/helpdesk.properties" );
            Files.createDirectories( config.getParent() );
            Files.writeString( config, "dbsConfigs=[{\"dbName\":\"HDS\",\"driver\":\"mariadb\",\"host\":\"localhost\",\"port\":\"3306\",\"catalog\":\"" + database
                            + "\",\"sid\":\"\",\"user\":\"helpdesk\",\"encodedPassword\":\"b64:aGVscGRlc2s=\",\"customUrl\":null,\"status\":\"Unknown\"}]\n"
                            + "authentication.settings=[{\"provider\":\"product\",\"userCanRegister\":\"true\"}]\nlistener.port=" + port + "\n" );
            System.setProperty( "helpdesk.datadir", dataDir.toString() );
            System.setProperty( "clearreports.config", "SYSTEM/helpdesk" );
            HelpDeskServer.main( new String[0] );
        } else {
            Path config = Path.of( System.getProperty( "helpdesk.datadir" ), "config/SYSTEM/helpdesk.properties" );
            String settings = Files.readString( config );
            Matcher catalog = Pattern.compile( "\"catalog\":\"([^\"]+)\"" ).matcher( settings );
            if( catalog.find() ) {
                database = catalog.group( 1 );
            }
            Matcher listener = Pattern.compile( "listener.port=(\\d+)" ).matcher( settings );
            if( listener.find() ) {
                port = Integer.parseInt( listener.group( 1 ) );
            }
        }
        long end = System.currentTimeMillis() + 120_000;
        while( ServerInitializer.getInstance().getCurrentVeto() != null ) {
            assertTrue( System.currentTimeMillis() < end, "the start is still held back: " + ServerInitializer.getInstance().getCurrentVeto() );
            Thread.sleep( 200 );
        }
        for( Thread thread : Thread.getAllStackTraces().keySet() ) {
            if( "Setup Wizard".equals( thread.getName() ) ) {
                thread.join( 120_000 );
            }
        }
    }

    /** @return the URL of the server, for example http://localhost:9108 */
    public static String url() {
        return "http://localhost:" + port;
    }

    /** @return a connection to the server's database */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection( "jdbc:mariadb://localhost:3306/" + database, "helpdesk", "helpdesk" );
    }

    /** @return the first column of the rows of the query on the server's database */
    public static List<String> query( String sql ) throws SQLException {
        try( Connection con = connect(); Statement st = con.createStatement() ) {
            return list( st, sql );
        }
    }

    /** @return a new account that signs in with its name and the password "pw" */
    public static UserAccount account( String name, UserAccountType type ) {
        return UserManager.getInstance().createUserAccount( type, new MutableUserData(), new LoginSettings( "product", name + System.nanoTime(), "pw" ) );
    }

    private static List<String> list( Statement st, String sql ) throws SQLException {
        List<String> result = new ArrayList<>();
        try( ResultSet rs = st.executeQuery( sql ) ) {
            while( rs.next() ) {
                result.add( rs.getString( 1 ) );
            }
        }
        return result;
    }
}
