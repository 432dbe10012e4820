package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.setupwizard.basicsteps.CommandExecutor;

/**
 * Detects a local SQL Server instance by reading the Windows registry through reg query.
 */
public class SqlServerInstanceDetector
{
    private CommandExecutor commandExecutor = new CommandExecutor();

    public boolean hasLocalSqlServer()
    {
        // Only an instance named exactly HELPDESK counts.
        return hasHelpDeskInstance( "HELPDESK" );
    }

    /**
     * Checks if instanceName is registered in the regedit
     *
     * @param instanceName
     *            the server instance as a string
     * @return true if instanceName is found
     */
    private boolean hasHelpDeskInstance( String instanceName )
    {
        String command = "reg query \"HKLM\\SOFTWARE\\Microsoft\\Microsoft SQL Server\" /f InstalledInstances /e";
        String commandWow6432 = "reg query \"HKLM\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\" /f InstalledInstances /e";
        // Both registry views are always queried, and a match in either one is enough.
        boolean is32BitInstance = isInstanceInRegistry( instanceName, command );
        boolean is64BitInstance = isInstanceInRegistry( instanceName, commandWow6432 );

        return is32BitInstance || is64BitInstance;
    }

    /**
     * Checks if instanceName is in the output of command has no failure.
     *
     * @param instanceName
     *            the server instance as a string
     * @param command
     *            the command with which registry information is read
     * @return true if instanceName is found in the output of the command
     */
    private boolean isInstanceInRegistry( String instanceName, String command )
    {
        try
        {
            String output = commandExecutor.executeCommand( command );
            // The name must sit between a space or a literal \0 separator and a newline or \0, so
            // "HELPDESK2" or "MYHELPDESK" do not match "HELPDESK".
            return output.contains( " " + instanceName + "\n" ) || output.contains( " " + instanceName + "\\0" )
                || output.contains( "\\0" + instanceName + "\n" ) || output.contains( "\\0" + instanceName + "\\0" );
        }
        catch( CommandExecutor.UnsuccessfulExecutionException e )
        {
            // A failed reg query, e.g. when the key is absent, counts as no instance.
            return false;
        }
    }
}
