/*
 * On maintenance mode shutdown, fetches the single ServerInitializerStatus from the plugin manager
 * and interrupts its running execution.
 */
package com.inet.helpdesk.plugins.maintenance.server;

import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.plugin.ServerPluginManager;

/**
 * Interrupts a running server initialization when the maintenance mode shuts down.
 */
public class HelpDeskMaintenanceModeListener implements MaintenanceModeListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ServerInitializerStatus ssStatus = spm.getSingleInstance(ServerInitializerStatus.class);
        // When no such instance is registered, the lookup yields null and nothing is interrupted.
        if (ssStatus != null) {
            ssStatus.interruptExecution();
        }
    }

}
