package com.inet.helpdesk.core.control;

/**
 * Informs the client that corresponding data of this plug in has changed an this change should be
 * notified to the Frontend.
 */
public interface PluginDataChangeProvider
{

    /**
     * Adds an {@link PluginDataChangeListener} to be notified in the Frontend when data has been updated.
     * 
     * @param pluginDataChange
     */
    public void addPluginDataChangeListener(PluginDataChangeListener pluginDataChange);

    /**
     * Removes an already assigned {@link PluginDataChangeListener}.
     * 
     * @param pluginDataChange
     */
    public void removePluginDataChangeListener(PluginDataChangeListener pluginDataChange);
}
