package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.server.ColumnDisplayType;

/**
 * Descriptor for one available column in a ticketlist
 */
@JsonData
public class TicketListColumnDescription {

    private String key;

    private String displayName;

    private String description;

    /**
     * Current display mode. It can be changed after construction through setDisplayType, while the
     * supportsText and supportsIcon flags stay fixed.
     */
    private ColumnDisplayType displayType;

    private boolean supportsText;

    private boolean supportsIcon;

    /**
     * Not a constructor parameter, so it stays false unless setMandatory is called. clone copies
     * it separately.
     */
    private boolean mandatory;

    /**
     * Null when no initial width is given. getAllAvailableColumns always passes null here.
     */
    private String width;

    private String grouping;

    private String groupingKey;

    /**
     * Deserialization Constructor
     */
    private TicketListColumnDescription() {
    }

    /**
     * @param groupingKey      the optional key for the group that this ticketfield belongs too
     * @param grouping         the name to display for {@link #groupingKey}
     * @param key              a unique identifier for this column
     * @param displayName      the name of this column to display to the user
     * @param description      an optional description text (html) describing this column
     * @param displayType      the type how this column should be displayed
     * @param width            the initial with of this column
     * @param supportsText     true, if this column can display text
     * @param supportsIcon     true, if this column can display an icon
     */
    public TicketListColumnDescription(String groupingKey, String grouping, String key, String displayName, String description, ColumnDisplayType displayType, String width, boolean supportsText, boolean supportsIcon) {
        // Every field except mandatory is set here. Callers that need mandatory must call
        // setMandatory afterwards.
        super();
        this.groupingKey = groupingKey;
        this.grouping = grouping;
        this.key = key;
        this.displayName = displayName;
        this.description = description;
        this.displayType = displayType;
        this.width = width;
        this.supportsText = supportsText;
        this.supportsIcon = supportsIcon;
    }

    /**
     * @return the optional unique identifier for the group that this column belongs too
     */
    public String getGroupingKey() {
        return groupingKey;
    }

    /**
     * @return the name to display for {@link #getGroupingKey()}
     */
    public String getGrouping() {
        return grouping;
    }

    /**
     * @return a unique identifier for this column
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the name of this column that can be displayed to the user
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return an optional description text (html) describing this column
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the type how this column has been displayed
     */
    public ColumnDisplayType getDisplayType() {
        return displayType;
    }

    /**
     * Sets the type on how this column should be displayed
     *
     * @param displayType the new type on how to display this column
     */
    public void setDisplayType(ColumnDisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Set if this column is mandatory
     *
     * @param mandatory true if it needs to set
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * @return true if we support the icon display mode
     */
    public boolean supportsIcon() {
        return supportsIcon;
    }

    /**
     * @return true if we support the text display mode
     */
    public boolean supportsText() {
        return supportsText;
    }

    /**
     * get the initial with of this column
     * 
     * @return the width
     */
    public String getWidth() {
        return width;
    }

    /**
     * Create a new description that is a copy of this description but allows
     * different display types, but not anything else
     *
     * @param optionalDisplayType optional display type. maybe null then the display type of
     *                            this description is used
     * @param optionalWidth       optional width. maybe null, then the width from this description is used
     * @return A new description
     */
    public TicketListColumnDescription clone(ColumnDisplayType optionalDisplayType, String optionalWidth) {
        // A null argument falls back to this description's value. So a clone can never clear the
        // width back to null. All other fields, including the support flags, are copied unchanged.
        TicketListColumnDescription ticketListColumnDescription = new TicketListColumnDescription(this.groupingKey, this.grouping, this.key, this.displayName, this.description, optionalDisplayType == null ? this.displayType : optionalDisplayType, optionalWidth == null ? this.width : optionalWidth, this.supportsText, this.supportsIcon);
        // Needed because the constructor has no mandatory parameter. Without this line the copy
        // would silently become non-mandatory.
        ticketListColumnDescription.setMandatory(this.mandatory);
        return ticketListColumnDescription;
    }

}
