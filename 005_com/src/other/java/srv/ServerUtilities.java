package srv;

import com.inet.classloader.I18nMessages;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.logging.Logger;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.automatic.trigger.TriggerHandler;

/**
 * This class contains the application config and uitility methods.
 *
 */
public class ServerUtilities
{
    /** Unknown database type. */
    public static final int DB_UNKNOWN = 0;

    public static final int SQL_SERVER_DB = 2;

    public static final int ORACLE_DB = 3;

    public static final int MYSQL_DB = 4;

    /** A class for Triggerhandling. */
    public static TriggerHandler TRIGGERS = new TriggerHandler();

    /** Sends the driver log to System.out if enabled. */
    private static final ConfigValue<Boolean> DRIVER_LOG = new ConfigValue<Boolean>( ConfigKey.LOG_DRIVER )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // Applied on every value change: true routes the DriverManager log to System.out, and
            // false turns it off.
            DriverManager.setLogStream( super.get() ? System.out : null );
        }
    };

    public static final ConfigValue<Boolean> CLIENT_ENDUSER_SHOWBEARBEITER = new ConfigValue<>( HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER );

    public static boolean linuxServer = false;

    /** Name of the HelpDesk database connection. */
    public final static String HELPDESK_DB = "HDS";

    public final static String sprache_Standard = "xx";

    /**
     * The TCP/IP listener port.
     */
    public final static ConfigValue<Integer> GUI_PORT = new ConfigValue<Integer>( ConfigKey.LISTENER_PORT )
    {
        @Override
        protected Integer convert( String strValue ) throws IllegalArgumentException
        {
            // Any value that is not an integer, such as "abc", yields 8002. The range is not
            // checked, so "70000" stays 70000.
            try
            {
                return Integer.valueOf( strValue );
            }
            catch( Exception e )
            {
                // fall back to the default port
                return 8002;
            }
        }
    };

    /** An interface for the main server. */
    public static ServerInterface serverInterface;

    /** The translator for the server. */
    public static I18nMessages hdsMessages = new I18nMessages( "com.inet.helpdesk.i18n.HDSMsg", ServerUtilities.class );

    //LoaderUtils sets the context-classloader for the HD-ClassLoader instance.
    static
    {
        LoaderUtils.getUpdateableClassLoader();
    }

    /** A map with a connection url as key and the collation of this connection as value (mysql only). */
    private static final Map<String, String> urlToConnectionCollation = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Returns the translated messages.
     *
     * @param msgID the message ID
     * @param msgParameter is an optional parameter
     * @return returns message
     */
    public static String getLangMsg( String msgID, Object... msgParameter )
    {
        return hdsMessages.getMsg( msgID, msgParameter );
    }

    /**
     * Test connection to the database.
     *
     * @param theUrl url of the database
     * @param pwd password for the connection
     * @param theUser user for connection to the database
     * @param driverClassName class name of the driver
     * @param name name of the connection, for "HDS" the database release is checked
     * @param logOnErrorLevel true to log the result on error level.
     * @return NULL if connection succesful
     */
    public static String testDB( String theUrl, String pwd, String theUser, String driverClassName, String name, boolean logOnErrorLevel )
    {
        Connection dbCon = null;
        Statement st = null;
        ResultSet rs = null;
        // driverClassName must be non-null because it is dereferenced before the try. It only
        // selects the Oracle variant of the authorization message, while DriverManager finds the
        // driver from theUrl.
        boolean isOracle = driverClassName.equals( "com.inet.ora.OraDriver" );
        try
        {
            int origTimeout = DriverManager.getLoginTimeout();
            // The login timeout is global to DriverManager, so other connections opened meanwhile
            // also get 10 seconds. The inner finally restores the previous value, also on early
            // return.
            DriverManager.setLoginTimeout( 10 );
            try
            {
                dbCon = DriverManager.getConnection( theUrl, theUser, pwd );

                if( "HDS".equals( name ) )
                {
                    st = dbCon.createStatement();
                    rs = st.executeQuery( "SELECT * FROM tblOptionen" );
                    boolean next = rs.next();
                    // A missing row counts as release -1, so an empty tblOptionen gives the
                    // wrong-database message rather than an exception.
                    int release = next ? rs.getInt( "Release" ) : -1;
                    if( release != 279 )
                    {
                        return ServerUtilities.hdsMessages.getMsg( "FalscheDB" );
                    }
                }
                else
                {
                    DatabaseMetaData dbMeta = dbCon.getMetaData();
                    HDLogger.info( dbMeta.getDatabaseProductName() + " " + dbMeta.getDriverName() );
                }
            }
            finally
            {
                DriverManager.setLoginTimeout( origTimeout );
            }
        }
        catch( Throwable err )
        {
            String msg = err.getMessage();
            // The checks run in order: an unknown host wins over an authorization failure, which
            // wins over the TLS10 hint. The hint is appended to the driver text.
            if( err.getCause() instanceof UnknownHostException )
            {
                msg = ServerUtilities.hdsMessages.getMsg( "UnknownHost" );
            }
            else if( err instanceof SQLInvalidAuthorizationSpecException || ( err.getMessage() != null && err.getMessage().contains( "Access denied for user" ) ) )
            {
                msg = isOracle ? ServerUtilities.hdsMessages.getMsg( "InvalidAuthorizationDb" ) : ServerUtilities.hdsMessages.getMsg( "InvalidAuthorization" );
            }
            else if( msg != null && msg.contains( "TLS10" ) )
            {
                msg += "\n" + ServerUtilities.hdsMessages.getMsg( "DatabaseTLSUpdateNeeded" );
            }
            // A null or empty message falls back to toString(), so a failure never returns null,
            // which would signal success.
            if( msg == null || msg.length() == 0 )
            {
                msg = err.toString();
            }
            HelpDeskServerException exception = new HelpDeskServerException( err, HelpDeskErrorCodes.SQL_CONNECTION_TEST_ERROR );
            if( logOnErrorLevel )
            {
                HDLogger.error( exception );
            }
            else
            {
                HDLogger.debug( exception );
            }
            return msg;
        }
        finally
        {
            // Each close is independent and swallows any Throwable, also for resources that were
            // never opened.
            try
            {
                rs.close();
            }
            catch( Throwable t )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable t )
            {
            }
            try
            {
                dbCon.close();
            }
            catch( Throwable t )
            {
            }
        }
        // Reached only when no exception occurred and any release check passed.
        return null;
    }

    /**
     * Generate connection properties for the given parameters. In the case of mysql DBs, the
     * connectionCollation is set
     *
     * @param theUrl the url of the DB
     * @param user the user to connect with
     * @param pw the password to use
     * @param driverClassName the driver class
     * @return the connection properties ready to use
     */
    public static Properties generateConnectionProperties( String theUrl, String user, String pw, String driverClassName )
    {
        Properties info = new Properties();
        info.put( "user", user );
        info.put( "password", pw );
        //Only MySQL db
        if( "com.mysql.cj.jdbc.Driver".equals( driverClassName ) )
        {
            // Applies to every MySQL session opened with these properties, including the probe
            // connection below.
            info.put( "sessionVariables", "sql_mode = 'NO_BACKSLASH_ESCAPES'" );

            //if ConnectionCollation is not set, this machine specific ConnectionCollation will be initialized
            String collation = urlToConnectionCollation.get( theUrl );
            // The first call per URL opens a probe connection to read the database collation and
            // caches it. If that fails, only a debug entry is written, no connectionCollation is
            // set and nothing is cached, so the next call tries again. Two threads may probe the
            // same URL at once, and the last put wins.
            if( collation == null )
            {
                try( Connection conn = DriverManager.getConnection( theUrl, info ) )
                {
                    collation = getMySQLCollation( conn );
                    info.put( "connectionCollation", collation );
                    urlToConnectionCollation.put( theUrl, collation );
                }
                catch( Throwable th )
                {
                    HDLogger.debug( th );
                }
            }
            else
            {
                info.put( "connectionCollation", collation );
            }
        }
        return info;
    }

    /**
     * Get the collation set in the current mysql database. The connection parameter must be a mysql connection
     *
     * @param conn mysql connection
     * @return the collation
     * @throws SQLException if there is an error with the query
     */
    public static String getMySQLCollation( @Nonnull Connection conn ) throws SQLException
    {
        ResultSet rs = conn.createStatement().executeQuery( "SHOW VARIABLES WHERE Variable_name = 'collation_database'" );
        // Expects one row. If the variable is missing, getString throws an SQLException to the
        // caller.
        rs.next();
        String collation = rs.getString( "Value" );
        rs.close();
        return collation;
    }

    /**
     * Write a text to the system log.
     *
     */
    public static void systemOut( String problem, Throwable e, String msg )
    {
        systemOut( problem, e, msg, HDLogger.LOG );
    }

    /**
     * Write a text to the system log.
     *
     */
    public static void systemOut( String problem, Throwable e, String msg, final Logger logger )
    {
        // The memory figures are in bytes and are tab-separated after the problem text.
        logger.info( problem + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory() );
        // A null msg is skipped, but an empty one still writes a tab line.
        if( msg != null )
        {
            StringBuffer msgBuffer = new StringBuffer();
            msgBuffer.append( "\t" );
            msgBuffer.append( msg );
            msgBuffer.append( "\n" );
            logger.info( msgBuffer.toString() );
        }
        if( e != null )
        {
            logger.error( e );
            // Only SQLException chains are followed through getNextException, each link logging
            // its SQL state and error code. Any other exception ends the walk after the first
            // entry.
            while( e != null )
            {
                if( e instanceof java.sql.SQLException )
                {
                    logger.warn( "\tSQL State:" + ( (java.sql.SQLException)e ).getSQLState() + "\tError Code:" + ( (java.sql.SQLException)e ).getErrorCode() );
                    e = ( (java.sql.SQLException)e ).getNextException();
                }
                else
                {
                    e = null;
                }
            }
        }
    }
}
