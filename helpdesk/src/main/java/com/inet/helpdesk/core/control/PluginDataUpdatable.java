package com.inet.helpdesk.core.control;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Allow an update of the data of an {@link AbstractExtension}.
 */
public interface PluginDataUpdatable
{

    /**
     * Retrieves the data from the plugin and update internal listener.<br>
     *
     * @param extensionInterface
     * @param key
     */
    public void updatePluginData( Class<? extends AbstractExtension> extensionInterface, String key );

}
