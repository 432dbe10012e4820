package com.inet.helpdesk.plugins.ticketlist.server.ticketlistlayout;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.server.ColumnDisplayType;

/**
 * Defines how a single column is displayed in a list layout
 */
@JsonData
public class TicketListColumnSetting {

    private String columnKey;

    private ColumnDisplayType displayType;

    /**
     * Null means auto width. A non-null value is only present when the width was set manually.
     */
    private String width = null;

    /**
     * JSON ctor
     */
    private TicketListColumnSetting() {
    }


    /**
     * Create a new column setting
     * 
     * @param columnKey the key of the column that this setting is valid for
     * @param displayType the display type for this column
     * @param width the width of this column
     */
    public TicketListColumnSetting(String columnKey, ColumnDisplayType displayType, String width) {
        // The width may be null for auto width. The display type is stored as given, without
        // checking it against what the column supports.
        super();
        this.columnKey = columnKey;
        this.displayType = displayType;
        this.width = width;
    }

    /**
     * Set the display type for this column
     * @param displayType the display type
     */
    public void setDisplayType(ColumnDisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * set the width of this column when it has been manually set or null if auto width is ok
     * @param width the width when it has been manually set or null if auto width is ok
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * @return the width of this column when it has been manually set or null if auto width is ok
     */
    public String getWidth() {
        return width;
    }

    /**
     * @return the key of the column that this setting is valid for
     */
    public String getColumnKey() {
        return columnKey;
    }

    /**
     * @return the display type for this column
     */
    public ColumnDisplayType getDisplayType() {
        return displayType;
    }

}
