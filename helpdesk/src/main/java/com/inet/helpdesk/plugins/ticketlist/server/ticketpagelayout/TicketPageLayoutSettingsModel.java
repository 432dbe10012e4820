/*
 * Holds which ticket page layout is selected, plus a map of per-layout settings keyed by string,
 * as a JSON-mapped bean. The getters and setters pass references through unchanged, and merge
 * overwrites this model's state with that of another.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout;

import com.inet.annotations.JsonData;

import java.util.HashMap;

@JsonData
public class TicketPageLayoutSettingsModel {

    private String selectedLayout;

    /**
     * Values are per-layout settings; the setter keeps the given map instance, so the caller and
     * the model share it.
     */
    private HashMap<String, TicketPageLayoutSpecificSettingsModel> layoutSettings;

    /**
     * @return the selectedLayout
     */
    public String getSelectedLayout() {
        return selectedLayout;
    }

    /**
     * @param selectedLayout the selectedLayout to set
     */
    public void setSelectedLayout( String selectedLayout )
    {
        this.selectedLayout = selectedLayout;
    }

    /**
     * @return the layoutSettings
     */
    public HashMap<String, TicketPageLayoutSpecificSettingsModel> getLayoutSettings() {
        return layoutSettings;
    }

    /**
     * @param layoutSettings the layoutSettings to set
     */
    public void setLayoutSettings( HashMap<String, TicketPageLayoutSpecificSettingsModel> layoutSettings ) {
        this.layoutSettings = layoutSettings;
    }

    /**
     * Replaces both fields outright, including with null, rather than combining map entries;
     * afterwards both models share the same map instance.
     */
    public void merge(TicketPageLayoutSettingsModel other) {
        this.layoutSettings = other.layoutSettings;
        this.selectedLayout = other.selectedLayout;
    }
}
