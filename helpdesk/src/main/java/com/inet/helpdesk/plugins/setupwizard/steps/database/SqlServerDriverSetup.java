/*
 * Checks a SQL Server setup in the setup wizard by probing support with the system credentials.
 * Servers with a major version below 10 are rejected.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;

public class SqlServerDriverSetup extends DatabaseConnectionTester
{

    @Override
    public boolean isSupported( ConnectionFactory provider, DatabaseConfigInfoW config )
    {
        return provider.testDBConnection( config.getUrl(), config.getDecodedSystemPassword(), config.getSystemUser(), config.getDriverClassName(),
                                          null ) == null;
    }

    @Override
    public int getMaxUserNameLength()
    {
        return 128;
    }

    @Override
    protected String parseMajorVersion( String versionString, int majorVersion )
    {
        // Example: major 9 yields the outdated-server message with 10 as the minimum, while 10 and
        // above pass.
        if( majorVersion < 10 )
        {
            return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.error.outdatedMSSQLServer", 10, versionString );
        }

        return null;
    }
}
