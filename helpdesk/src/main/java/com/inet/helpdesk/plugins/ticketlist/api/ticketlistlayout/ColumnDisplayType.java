package com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout;

import com.inet.annotations.JsonData;

/**
 * Display type of a ticket list column
 */
@JsonData
public enum ColumnDisplayType {
    /**
     * Display text as link.
     */
    link,

    /**
     * Display text.
     */
    text,

    /**
     * Display icon from iconClass (Or a color box if background color is set).
     */
    icon,

    /**
     * Display text after icon.
     */
    iconandtext,

    /**
     * Display column with zero width and the column can not be unhidden
     */
    hidden,

    /**
     * Display column
     */
    visible
}
