package com.inet.helpdesk.core.control;

/**
 * Interface for a listener for data changes. Should be controller based and should force an update
 * of all relevant date on Callback.
 */
public interface PluginDataChangeListener
{
    /**
     * Notify the change of data.
     */
    public void notifyDataChange();

    /**
     * Array of {@link PluginDataChangeProvider} related to this listener
     * @return related providers
     */
    public PluginDataChangeProvider[] getTargetProvider();
}
