package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfigList;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Hands the configured add-ons (menu items, buttons, tabs) to the client.
 */
public class AddonExtension extends AbstractExtension {

    private static final long     serialVersionUID = 1L;

    private final AddonConfigList config;

    /**
     * @param extensionID the id of the extension
     * @param config the configured add-ons
     */
    public AddonExtension( String extensionID, AddonConfigList config ) {
        super( extensionID );
        this.config = config;
    }

    /**
     * @return the configured add-ons
     */
    public AddonConfigList getConfig() {
        return config;
    }
}
