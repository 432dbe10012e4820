package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.classloader.LoaderUtils;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.setupwizard.api.SetupLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Base checks shared by all databases. Subclasses override the version limit, the user name length
 * and the system-user test. The defaults accept every version and report the system connection as
 * failed.
 */
public class DatabaseChecker
{

    /**
     * Tests the connection to the database server without selecting the database.
     *
     * @param connectionFactory the connection factory to test the connection with
     * @param databaseConfigInfo the target to configure to test against
     * @return An error message or <code>null</code> if the connection succeeded.
     */
    public String testConnection( ConnectionFactory connectionFactory, DatabaseConfigInfo databaseConfigInfo ) {
        String password = databaseConfigInfo.getDecodedPassword();
        String user = databaseConfigInfo.getUser();

        // Uses the URL without the database name, so the server login can be tested before the
        // database exists.
        return connectionFactory.testDBConnection( databaseConfigInfo.getUrlWithoutDB(), password, user,
                                                   databaseConfigInfo.getDriverClassName(), null );
    }

    /**
     * @return the maximal length of user names.
     */
    public int getMaxUserNameLength() {
        // The default limit is 16 characters; subclasses may override it.
        return 16;
    }

    /**
     * @param userName the user name to check
     * @return true if <code>userName</code> is too long.
     */
    public boolean isUserNameTooLong( String userName ) {
        // A null name is rejected rather than treated as short enough.
        if( userName == null ) {
            throw new IllegalArgumentException( "user name must not be null" );
        }
        return userName.length() > getMaxUserNameLength();
    }

    /**
     * @param connectionFactory to test the server with
     * @param databaseConfigInfo the target to configure to test against
     * @return true if the connection with the system user succeeded.
     */
    public boolean testSystemConnection( ConnectionFactory connectionFactory, DatabaseConfigInfoW databaseConfigInfo ) {
        // Always false here; only subclasses actually test the system user.
        return false;
    }

    /**
     * Check if the database server version is supported.
     *
     * @param databaseConfigInfo used for hds server
     * @return an error message if the server is not supported or <code>null</code>.
     */
    public String checkServerVersion( DatabaseConfigInfo databaseConfigInfo ) {
        try
        {
            // A missing driver is only logged. The connect below then fails with SQLException, and
            // the method returns null.
            LoaderUtils.classForName( databaseConfigInfo.getDriverClassName(), this );
        }
        catch( ClassNotFoundException e1 )
        {
            SetupLogger.LOGGER.error( e1 );
        }
        // Connects through DriverManager directly, without the inetpool rewrite or the 10-second
        // login timeout of DatabaseConnectionFactory.
        try (Connection conn = DriverManager.getConnection( databaseConfigInfo.getUrlWithoutDB(),
                                                            databaseConfigInfo.getUser(),
                                                            databaseConfigInfo.getDecodedPassword() ))
        {
            String versionText = conn.getMetaData().getDatabaseProductVersion();
            if( versionText == null )
            {
                SetupLogger.LOGGER.warn( "[Database] Cannot determine database product version" );
                return null;
            }
            // The major version is the text before the first dot, e.g. "15.00.2000" gives 15. Text
            // without a dot, or with a non-numeric prefix, is logged and treated as supported
            // (null).
            int pos = versionText.indexOf( '.' );
            if( pos == -1 )
            {
                SetupLogger.LOGGER.warn( "[Database] Cannot determine database product version: " + versionText );
                return null;
            }
            String majorVersionText = versionText.substring( 0, pos );
            try
            {
                int majorVersion = Integer.valueOf( majorVersionText ).intValue();
                return checkMajorVersion( versionText, majorVersion );
            }
            catch( NumberFormatException e )
            {
                SetupLogger.LOGGER.warn( "[Database] Cannot determine database product version: " + versionText );
                SetupLogger.LOGGER.warn( e );
            }
        }
        catch( SQLException e )
        {
            // A failed connection is logged at debug level only and returns null, so an
            // unreachable server never yields a version error.
            SetupLogger.LOGGER.debug( "[Database] Cannot determine database product version: " + e.getMessage() );
        }
        return null;
    }

    /**
     * Checks if a major version of a database is supported and build a error message.
     *
     * @param versionText the version as string
     * @param planMajorVersion the version as int
     * @return the error message as localized string or <code>null</code> if the plan major version is supported
     */
    protected String checkMajorVersion( String versionText, int planMajorVersion ) {
        // The default accepts every version.
        return null;
    }

    /**
     * Check if the database name contains no forbidden characters.
     *
     * @param databaseConfigInfo used for hds database
     * @return an error message if the database name is not accepted, otherwise <code>null</code>.
     */
    public String checkDatabaseName( DatabaseConfigInfo databaseConfigInfo ) {
        String databaseName = databaseConfigInfo.getCatalog();
        // Characters are checked one by one. The first match returns a message that lists all
        // forbidden characters.
        for( char c : "/\\?%*.:|\"<>".toCharArray() )
        {
            if( databaseName.contains( c + "" ) )
            {
                return "Forbidden characters for database name: /\\?%*.:|\"<>";
            }
        }
        return null;
    }
}
