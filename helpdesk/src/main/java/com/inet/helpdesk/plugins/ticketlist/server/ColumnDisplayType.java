package com.inet.helpdesk.plugins.ticketlist.server;

import com.inet.annotations.JsonData;

/**
 * The display types of columns
 */
@JsonData
public enum ColumnDisplayType {

    /**
     * Displays a text value (if available)
     */
    text,

    /**
     * Displays an icon (if available)
     */
    icon,

    /**
     * Displays an icon and text value (if available)
     */
    iconandtext,

    /**
     * Hide this column. The user can later show it again
     */
    hidden,
    
    /**
     * Display this column in the dropdown
     */
    visible
}
