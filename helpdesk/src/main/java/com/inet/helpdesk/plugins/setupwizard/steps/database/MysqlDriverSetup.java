/*
 * Checks a MySQL setup in the setup wizard. Support is probed with the system credentials. A
 * connection test then runs the inherited check first. If that passes, it opens a second
 * connection as the configured user and runs "Use mysql", so a user who cannot switch to that
 * database is rejected. Server versions are accepted from 5.5 through major 8.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.utils.Version;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MysqlDriverSetup extends DatabaseConnectionTester
{

    private DatabaseConnectionFactory factory;

    public MysqlDriverSetup( DatabaseConnectionFactory factory )
    {
        this.factory = factory;
    }

    @Override
    public boolean isSupported( ConnectionFactory provider, DatabaseConfigInfoW config )
    {
        // True only when testDBConnection returns null for the system user's URL, password, user
        // and driver class.
        return provider.testDBConnection( config.getUrl(), config.getDecodedSystemPassword(), config.getSystemUser(), config.getDriverClassName(),
                null ) == null;
    }

    @Override
    public String testConnection( ConnectionFactory provider, DatabaseConfigInfo config )
    {
        // The inherited test runs first; any error it reports is returned unchanged and the rights
        // check is skipped.
        String error = super.testConnection( provider, config );
        if( error != null )
        {
            return error;
        }

        // call "Use mysql" to check the rights of the user
        DatabaseConfigInfo dbConfig = new DatabaseConfigInfo();
        // Only driver, host, port, sid, user and password are copied, so the second connection
        // uses the configured user rather than the system user.
        dbConfig.setDriver( config.getDriver() );
        dbConfig.setHost( config.getHost() );
        dbConfig.setPort( config.getPort() );
        dbConfig.setSid( config.getSid() );
        dbConfig.setUser( config.getUser() );
        dbConfig.setDecodedPassword( config.getDecodedPassword().toCharArray() );

        try( Connection connection = factory.createConnection( dbConfig ) )
        {
            try( Statement stm = connection.createStatement() )
            {
                stm.executeUpdate( "Use mysql" );
            }
            return null;
        }
        catch( SQLException e )
        {
            // Any SQLException, from connecting or from the statement, becomes the invalid
            // user/password message; the cause is logged only at debug level.
            SetupLogger.LOGGER.debug( e );
            return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.invalidUserPassword", new Object[]{} );
        }
        catch( ClassNotFoundException e )
        {
            SetupLogger.LOGGER.error( e );
            return e.getMessage();
        }
    }

    @Override
    public int getMaxUserNameLength()
    {
        return 16;
    }

    @Override
    protected String parseMajorVersion( String versionString, int majorVersion )
    {
        // Example: "5.7.30" (major 5, minor 7) passes, "5.1.0" fails the minor check below, and
        // major 9 fails here.
        if( majorVersion < 5 || majorVersion > 8 )
        {
            return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.error.wrongMysqlServer", "5.5", versionString, 8 );
        }
        else if( majorVersion == 5 && new Version( versionString ).getMinor() < 5 )
        {
            return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.error.wrongMysqlServer", "5.5", versionString, 8 );
        }

        return null;
    }
}
