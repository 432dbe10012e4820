/*
 * Checks MariaDB settings for the setup wizard. testConnection first runs the base server test
 * without a database. Only if that passes does it open a second connection through the factory
 * given to the constructor and switch to the mysql schema, turning any SQL failure into a
 * localized invalid-user message. checkMajorVersion is reached from the base checkServerVersion
 * with the text before the first dot, and it rejects servers older than 5.5.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.utils.Version;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MariaDbChecker extends DatabaseChecker
{

    /**
     * Used only for the second test in testConnection; the ConnectionFactory parameter of the same
     * name is a separate object.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * @param factory the factory used to create the test connection
     */
    public MariaDbChecker( DatabaseConnectionFactory factory )
    {
        this.connectionFactory = factory;
    }

    @Override
    public boolean testSystemConnection( ConnectionFactory connectionFactory, DatabaseConfigInfoW databaseConfigInfo )
    {
        // testDBConnection yields null on success, hence the comparison. Unlike the base user
        // test, this one uses the full URL including the database.
        return connectionFactory.testDBConnection( databaseConfigInfo.getUrl(), databaseConfigInfo.getDecodedSystemPassword(),
                                                   databaseConfigInfo.getSystemUser(), databaseConfigInfo.getDriverClassName(), null )
            == null;
    }

    @Override
    public String testConnection( ConnectionFactory connectionFactory, DatabaseConfigInfo databaseConfigInfo )
    {
        String result = super.testConnection( connectionFactory, databaseConfigInfo );

        if( result != null )
        {
            return result;
        }

        // The copy carries only driver, host, port, sid, user and password, so other settings of
        // the given info, such as the catalog, are not set for this connection.
        DatabaseConfigInfo info = new DatabaseConfigInfo();
        info.setDriver( databaseConfigInfo.getDriver() );
        info.setHost( databaseConfigInfo.getHost() );
        info.setPort( databaseConfigInfo.getPort() );
        info.setSid( databaseConfigInfo.getSid() );
        info.setUser( databaseConfigInfo.getUser() );
        info.setDecodedPassword( databaseConfigInfo.getDecodedPassword().toCharArray() );
        try (Connection con = this.connectionFactory.createConnection( info ); Statement stmt = con.createStatement();)
        {
            stmt.executeUpdate( "Use mysql" );
        }
        catch( SQLException e )
        {
            SetupLogger.LOGGER.debug( e );
            // Every SQLException, whether from connecting or from the statement, yields the same
            // message.
            result = HelpDeskSetupWizardPlugin.MSG.getMsg( "database.invalidUserPasswordMysql" );
        }
        catch( ClassNotFoundException e )
        {
            SetupLogger.LOGGER.error( e );
            result = e.getMessage();
        }
        return result;
    }

    @Override
    public int getMaxUserNameLength()
    {
        return 16;
    }

    @Override
    protected String checkMajorVersion( String versionText, int planMajorVersion )
    {
        if( planMajorVersion < 5 )
        {
            return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.error.wrongMariaDBServer", "5.5", versionText);
        }
        else if( planMajorVersion == 5 )
        {
            // Example: "5.1.73" has major 5 and minor 1, which fails; "5.5.60" and "10.3.7" pass,
            // and "4.1" already fails above.
            Version version = new Version( versionText );
            int minor = version.getMinor();
            if( minor < 5 )
            {
                return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.error.wrongMariaDBServer", "5.5", versionText);
            }
        }
        return null;
    }
}
