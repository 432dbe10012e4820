package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.setupwizard.api.SetupLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Class that contains the needed values for Oracle databases and checks if the database can be used
 */
public class OracleDatabaseCheck extends DatabaseConnectionTester
{

    private DatabaseConnectionFactory connectionFactory;

    public OracleDatabaseCheck( DatabaseConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Test if the connection data can be used.<br>
     * If the user can not connect directly, the system user is used to switch the current schema to the user.
     *
     * @param factory
     *            the factory used to test the connection
     * @param configInfo
     *            The connection data to the Oracle Database
     * @return true if the provided connection data can be used,
     */
    @Override
    public boolean isSupported( ConnectionFactory factory, DatabaseConfigInfoW configInfo )
    {
        // A null result from testDBConnection means the user's own credentials work, so the
        // system-user path below is only tried when the direct connection fails.
        if( factory.testDBConnection( configInfo.getUrl(), configInfo.getDecodedPassword(),
                configInfo.getUser(), configInfo.getDriverClassName(), null ) == null )
        {
            // everything is ok
            return true;
        }
        else
        {
            // check if the system user can run "ALTER SESSION SET CURRENT_SCHEMA"
            DatabaseConfigInfo dbConfig = new DatabaseConfigInfo();
            // Host, port, SID and driver come from the user's settings; only the account is
            // switched to the system user and its password.
            dbConfig.setDriver( configInfo.getDriver() );
            dbConfig.setHost( configInfo.getHost() );
            dbConfig.setPort( configInfo.getPort() );
            dbConfig.setSid( configInfo.getSid() );
            dbConfig.setUser( configInfo.getSystemUser() );
            dbConfig.setDecodedPassword( configInfo.getDecodedSystemPassword().toCharArray() );
            // The user name is bound as a parameter and checked by DBMS_ASSERT.SIMPLE_SQL_NAME
            // inside the PL/SQL block, because ALTER SESSION cannot take a bind variable. A name
            // that is not a simple SQL name raises an SQLException and leads to false.
            try( Connection connection = connectionFactory.createConnection( dbConfig );
                  PreparedStatement statement = connection.prepareStatement(
                      "BEGIN EXECUTE IMMEDIATE 'ALTER SESSION SET CURRENT_SCHEMA = ' || SYS.DBMS_ASSERT.SIMPLE_SQL_NAME( ? ); END;" ); )
            {
                statement.setString( 1, configInfo.getUser() );
                statement.execute();
                // The schema switch ran without error, so the system user can be used in place of
                // a direct login.
                return true;
            }
            catch( SQLException e )
            {
                // A rejected login or schema switch is an expected result here, so it is logged
                // only at debug level.
                SetupLogger.LOGGER.debug( e );
            }
            catch( ClassNotFoundException e )
            {
                SetupLogger.LOGGER.error( e );
            }
            // Reached only after a caught exception; an unusable setup is reported as false, not
            // thrown.
            return false;
        }
    }

    /**
     * The maximum allowed name for an Oracle database user is 30 characters
     *
     * @return 30
     */
    @Override
    public int getMaxUserNameLength()
    {
        return 30;
    }

    /**
     * Checks if the given major version can be used with the current version.<br>
     * Only Oracle servers with version 9 and later are supported.
     *
     * @param oracleVersion
     *            name and version of the database server
     * @param majorVersionNumber
     *            the major version of the database system
     * @return an error message if the version is not supported
     */
    @Override
    protected String parseMajorVersion( String oracleVersion, int majorVersionNumber )
    {
        String msg = null;
        // Versions below 9 get a message and null means supported, e.g. 8 yields the
        // outdated-server message with 9 as the minimum and 11 yields null.
        if( majorVersionNumber < 9 )
        {
            msg =
                HelpDeskSetupWizardPlugin.MSG.getMsg( "database.error.outdatedOracleServer", 9, oracleVersion );
        }
        return msg;
    }

    /**
     * Check if the catalogName contains forbidden characters.
     *
     * @param configInfo
     *            the informations for the connection
     * @return if catalogName contains forbidden characters this method returns a string containing information about
     *         the allowed characters, else null
     */
    @Override
    public String validateCatalogName( DatabaseConfigInfo configInfo )
    {
        // For Oracle the user name serves as the catalog name; a null user name fails with
        // NullPointerException on contains.
        String catalog = configInfo.getUser();
        for( char forbiddenChar : "/\\?%*.:|\"<>".toCharArray() )
        {
            // Returns on the first forbidden character found, so the message is the same whichever
            // character matched.
            if( catalog.contains( forbiddenChar + "" ) )
            {
                return "Forbidden characters for Database name: /\\?%*.:|\"<>";
            }
        }
        return null;
    }
}
