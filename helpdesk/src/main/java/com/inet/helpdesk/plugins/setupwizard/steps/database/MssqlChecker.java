/*
 * Checks SQL Server settings: system user connections are tested against the full URL, user names
 * may have up to 128 characters, and servers with a major version below 12 are rejected.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;

public class MssqlChecker extends DatabaseChecker
{

    @Override
    public boolean testSystemConnection( ConnectionFactory connectionFactory, DatabaseConfigInfoW databaseConfigInfo )
    {
        // Null from testDBConnection means success.
        return connectionFactory.testDBConnection( databaseConfigInfo.getUrl(), databaseConfigInfo.getDecodedSystemPassword(),
                                                   databaseConfigInfo.getSystemUser(),databaseConfigInfo.getDriverClassName(),
                                                   null ) == null;
    }

    @Override
    public int getMaxUserNameLength()
    {
        return 128;
    }

    @Override
    protected String checkMajorVersion( String versionText, int planMajorVersion )
    {
        // Example: "11.0.2100" gives major 11 and an error naming 12; "13.0.1601" passes.
        if( planMajorVersion < 12 )
        {
            return HelpDeskSetupWizardPlugin.MSG.getMsg( "database.error.outdatedMSSQLServer", 12, versionText);
        }
        return null;
    }
}
