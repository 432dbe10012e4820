package com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout;

import com.inet.annotations.JsonData;

/**
 * A column setting that defines the display type and width of a ticket list column
 */
@JsonData
public class TicketListColumnSetting {
    private String columnKey;
    private ColumnDisplayType displayType;
    /**
     * Stays null unless a width is passed or set; the constructor may also set it to null.
     */
    private String width = null;

    /**
     * Leaves the key and display type null.
     */
    private TicketListColumnSetting() {

    }

    /**
     * The column key is fixed here; only the display type and width have setters.
     */
    public TicketListColumnSetting(String columnKey, ColumnDisplayType displayType, String width) {
        this.columnKey = columnKey;
        this.displayType = displayType;
        this.width = width;
    }

    public void setDisplayType(ColumnDisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * @param width the new width
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * @return the width value
     */
    public String getWidth() {
        return width;
    }

    /**
     * @return the column key
     */
    public String getColumnKey() {
        return columnKey;
    }

    /**
     * @return the display type
     */
    public ColumnDisplayType getDisplayType() {
        return displayType;
    }
}
