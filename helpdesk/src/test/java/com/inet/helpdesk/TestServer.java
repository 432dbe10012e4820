package com.inet.helpdesk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.plugin.veto.VetoStatus;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.ServerInitializer;

/**
 * The server of the tests, as bin/server starts it, in the test's JVM: HelpDeskServer with the settings of a new
 * installation (an emptied database, a fresh data folder). The database is helpdesk_test and the port 9103, unless
 * the system properties helpdesk.test.db and helpdesk.test.port name others. Started once a JVM.
 */
public final class TestServer {

    /** The database of the tests. */
    public static final String DB   = System.getProperty( "helpdesk.test.db", "helpdesk_test" );

    /** The HTTP port of the server. */
    public static final int    PORT = Integer.getInteger( "helpdesk.test.port", 9103 );

    /** The connection that holds the lock of the database while this JVM runs. */
    private static Connection lock;

    private TestServer() {
    }

    /**
     * Takes the lock of the test database for the rest of this JVM's run, waiting while the JVM of another run that
     * uses the same database (and, by default, the same port) holds it: two runs take turns, a test JVM at a time.
     * @throws SQLException on errors
     */
    public static synchronized void lock() throws SQLException {
        if( lock == null ) {
            lock = connect();
            try( PreparedStatement st = lock.prepareStatement( "SELECT GET_LOCK(?, 900)" ) ) {
                st.setString( 1, DB );
                try( ResultSet rs = st.executeQuery() ) {
                    assertTrue( rs.next() && rs.getInt( 1 ) == 1, "the database " + DB + " stays in use by another test run" );
                }
            }
        }
    }

    /**
     * Starts the server unless it runs, and waits until the start and its setup run are done.
     * @throws Exception on errors
     */
    public static synchronized void start() throws Exception {
        if( ServerPluginManager.getInstance().getState() == ServerPluginManagerState.INIT ) {
            return;
        }
        lock();
        try( Connection con = connect(); Statement st = con.createStatement() ) {
            st.execute( "SET FOREIGN_KEY_CHECKS=0" );
            for( String table : list( "SELECT CONCAT(IF(TABLE_TYPE='VIEW','VIEW','TABLE'),' `',TABLE_NAME,'`') FROM information_schema.TABLES WHERE TABLE_SCHEMA='" + DB + "'" ) ) {
                st.execute( "DROP " + table );
            }
        }
        Path config = Files.createTempDirectory( "helpdesk-data" ).resolve( "config/SYSTEM/helpdesk.properties" );
        Files.createDirectories( config.getParent() );
        Files.writeString( config, "dbsConfigs=[{\"dbName\":\"HDS\",\"driver\":\"mariadb\",\"host\":\"localhost\",\"port\":\"3306\",\"catalog\":\"" + DB
                        + "\",\"sid\":\"\",\"user\":\"helpdesk\",\"encodedPassword\":\"b64:aGVscGRlc2s=\",\"customUrl\":null,\"status\":\"Unknown\"}]\n"
                        + "authentication.settings=[{\"provider\":\"product\",\"userCanRegister\":\"true\"}]\nlistener.port=" + PORT + "\n" );
        System.setProperty( "helpdesk.datadir", config.getParent().getParent().getParent().toString() );
        System.setProperty( "clearreports.config", "SYSTEM/helpdesk" );

        HelpDeskServer.main( new String[0] );

        // the start ends on the thread of the vetoes, which then tells the program's listeners: the server's timer reads
        // the mailboxes once, then the desktop client's command server starts
        for( Thread thread : Thread.getAllStackTraces().keySet() ) {
            if( thread.getName().equals( "Veto Manager" ) ) {
                thread.join( 120_000 );
                VetoStatus veto = ServerInitializer.getInstance().getCurrentVeto();
                assertFalse( thread.isAlive(), () -> "the start is still held back" + ( veto == null ? "" : ": " + veto.getMessage() ) );
            }
        }
        // waits for the setup run that the start began (it holds the lock), which makes e.g. the default resources
        SetupWizardPlugin.runSetup( ServerPluginManager.getInstance() );
    }

    /**
     * @return a new connection to the test database
     * @throws SQLException on errors
     */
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

    /** @return the URL of the server, for example http://localhost:9103 */
    public static String url() {
        return "http://localhost:" + PORT;
    }

    /**
     * @param name the start of the login name
     * @param type the type of the account
     * @return a new account that signs in with its name and the password "pw"
     */
    public static UserAccount account( String name, UserAccountType type ) {
        return UserManager.getInstance().createUserAccount( type, new MutableUserData(), new LoginSettings( "product", name + System.nanoTime(), "pw" ) );
    }

    /**
     * Starts a mail server for the tests (the account helpdesk@localhost, password "secret") and points the help desk's
     * SMTP settings at it; the mail reader polls once an hour, so the tests run it themselves.
     * @param setups the protocols of the mail server
     * @return the started mail server
     */
    public static GreenMail mailServer( ServerSetup[] setups ) {
        GreenMail mailServer = new GreenMail( ServerSetup.dynamicPort( setups ) );
        mailServer.start();
        mailServer.setUser( "helpdesk@localhost", "helpdesk", "secret" );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        config.put( ConfigKey.MAIL_SMTPHOST, "localhost" );
        config.put( ConfigKey.MAIL_SMTPPORT, String.valueOf( mailServer.getSmtp().getPort() ) );
        config.put( ConfigKey.MAIL_SENDER, "helpdesk@localhost" );
        config.put( HDConfigKeys.MAIL_ACCOUNTS_SYNC, EmailReader_Main.SYNC_POLLING );
        config.put( HDConfigKeys.MAIL_TIMER, "60" );
        return mailServer;
    }
}
