/*
 * Writes the listener port stored in the current configuration into the client scripts through
 * `ClientScriptsWriter`. It is used after the IIS proxy is (re)installed.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.updateproxy;

import static com.inet.setupwizard.api.SetupLogger.LOGGER;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.utils.ClientScriptsWriter;

/**
 * Updates the client port config for proxy installations.
 * 
 */
public class ClientPortUpdater {

    public void updateClientPorts() {
        LOGGER.info("[HD] Update Client Ports");

        // The port is passed on as the raw configuration string, without parsing it.
        ClientScriptsWriter.setClientPorts(ConfigurationManager.getInstance()
            .getCurrent()
            .get(ConfigKey.LISTENER_PORT.getKey()));
    }
}
