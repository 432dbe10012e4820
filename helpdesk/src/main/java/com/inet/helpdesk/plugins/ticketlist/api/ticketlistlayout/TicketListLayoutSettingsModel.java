package com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Model to hold the selected TicketListLayout and a specific settings for every layout
 */
@JsonData
public class TicketListLayoutSettingsModel
{

    /**
     * Null when the stored JSON has no selection; callers then fall back to the default layout.
     */
    private String selectedLayout;

    private HashMap<String, String> selectedLayoutsByGroup;

    private HashMap<String, TicketListLayoutSpecificSettingsModel> layoutSettings;

    /**
     * Empty constructor
     */
    public TicketListLayoutSettingsModel()
    {

    }

    /**
     * Method to get the selectedLayoutKey
     * 
     * @return the selectedLayout
     */
    public String getSelectedLayout()
    {
        return this.selectedLayout;
    }

    /**
     * Method to set the selectedLayoutKey
     * 
     * @param selectedLayout
     *            the selectedLayout to set
     */
    public void setSelectedLayout( String selectedLayout )
    {
        this.selectedLayout = selectedLayout;
    }

    /**
     * @return map of the selected layout per settings-group
     */
    public HashMap<String, String> getSelectedLayoutsByGroup()
    {
        return selectedLayoutsByGroup;
    }

    /**
     * @param selectedLayoutsByGroup
     *              the selected layout per settings-group
     */
    public void setSelectedLayoutsByGroup( HashMap<String, String> selectedLayoutsByGroup )
    {
        this.selectedLayoutsByGroup = selectedLayoutsByGroup;
    }

    /**
     * Method to get the layoutSettings
     * 
     * @return the layoutSettings
     */
    public HashMap<String, TicketListLayoutSpecificSettingsModel> getLayoutSettings()
    {
        return this.layoutSettings;
    }

    /**
     * Method to set the layoutSettings
     * 
     * @param layoutSettings
     *            the layoutSettings to set
     */
    public void setLayoutSettings( HashMap<String, TicketListLayoutSpecificSettingsModel> layoutSettings )
    {
        this.layoutSettings = layoutSettings;
    }

    /**
     * Merges the given settings into this instance; values set in the given settings take precedence
     *
     * @param other
     *            the settings to merge into this instance
     */
    public void merge( TicketListLayoutSettingsModel other )
    {
        // Layout entries are replaced per key as whole objects; the settings inside one layout are
        // not merged field by field.
        if( other.layoutSettings != null )
        {
            if( layoutSettings != null )
            {
                layoutSettings.putAll( other.layoutSettings );
            }
            else
            {
                // Adopts the other map instance rather than copying it, so a later merge writes
                // into that same map.
                layoutSettings = other.layoutSettings;
            }
        }

        // A null value in the other settings keeps the current one, so merging can never clear a
        // selection.
        if( other.selectedLayout != null )
        {
            selectedLayout = other.selectedLayout;
        }

        if( other.selectedLayoutsByGroup != null )
        {
            if( selectedLayoutsByGroup != null )
            {
                selectedLayoutsByGroup.putAll( other.selectedLayoutsByGroup );
            }
            else
            {
                selectedLayoutsByGroup = other.selectedLayoutsByGroup;
            }
        }
    }
}
