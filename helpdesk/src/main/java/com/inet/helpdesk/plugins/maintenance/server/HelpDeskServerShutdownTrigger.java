/*
 * Handles the maintenance-mode shutdown callback in two steps: it interrupts the server
 * initializer if one is registered, then clears the active repository if the repository plugin is
 * loaded.
 */
package com.inet.helpdesk.plugins.maintenance.server;

import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

/**
 * Closes some plugin resources that do not block MaintenanceMode.
 */
public class HelpDeskServerShutdownTrigger implements MaintenanceModeListener
{

    @Override
    public void shutdown()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // This is null when no initializer instance is registered, in which case the interrupt is
        // skipped.
        ServerInitializerStatus ssStatus = spm.getSingleInstance( ServerInitializerStatus.class );
        if( ssStatus != null )
        {
            ssStatus.interruptExecution();
        }
        // Repository classes are only touched when that plugin is loaded.
        if( spm.isPluginLoaded( "repository" ) )
        {
            stopRepository();
        }
    }

    private void stopRepository()
    {
        // unset the active repository
        Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
        if( activeRepository != null )
        {
            RepositoryManager.getInstance().setActiveRepository( null );
        }
    }
}
