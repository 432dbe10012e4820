package com.inet.helpdesk.core.control;

import com.inet.helpdesk.shared.model.DataObjectDescription;

import java.util.List;

/**
 * Defines a Plugin that builds {@link DataObjectDescription}.
 */
public interface PluginDataBuilder extends PluginDataChangeProvider
{
    /**
     * Retrieves all Data that is to show in the frontend as a {@link DataObjectDescription}.<br>
     * @return a instance which holds all relevant data
     */
    public List<DataObjectDescription> getData();
}
