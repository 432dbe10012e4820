package com.inet.helpdesk.plugins.setupwizard.steps.updateproxy;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.utils.ClientScriptsWriter;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;

/**
 * Update the server ports used by the client scripts
 */
public class ClientPortsUpdater {

    /**
     * Rewrite the server ports in the client scripts
     * <p>
     * This will use the listener port of the current configuration.
     */
    public void updateClientPorts() {

        // skip until the server start is finished
        int port = ServerPluginManager.getInstance().getSingleInstance(ServerInitializerStatus.class).getKonnektorPort();
        // A port of 0 means server initialization has not finished. The scripts are then left
        // unchanged and no error is raised, so a later call must do the update.
        if (port == 0) {
            SetupLogger.LOGGER.info("[HD] Skipping update of Client Ports because server start is not finished yet.");
            return;
        }

        SetupLogger.LOGGER.info("[HD] Update Client Ports");
        // Writes the configured listener port, not the Konnektor port read above.
        ClientScriptsWriter.setClientPorts(ConfigurationManager.getInstance().getCurrent().get(ConfigKey.LISTENER_PORT.getKey()));
    }
}
