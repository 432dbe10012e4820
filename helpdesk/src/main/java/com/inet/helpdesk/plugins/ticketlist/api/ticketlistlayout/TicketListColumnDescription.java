package com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout;

import com.inet.annotations.JsonData;

/**
 * A description of a ticket list column that can be used by clients to display and customize the column on the ticket
 * list layout.
 */
@JsonData
public class TicketListColumnDescription {
    private String key;
    private String displayName;
    private String description;
    private ColumnDisplayType displayType;
    private boolean supportsText;
    private boolean supportsIcon;
    private boolean mandatory;
    private String width;
    private String grouping;
    private String groupingKey;

    /**
     * Leaves every field at its default: strings and display type null, all flags false.
     */
    private TicketListColumnDescription() {

    }

    /**
     * Argument order starts with groupingKey and grouping, not key, and width comes before the two
     * support flags. Swapping same-typed arguments still compiles, so check call sites when
     * changing this order. mandatory is not an argument; it starts false and changes only through
     * setMandatory.
     */
    public TicketListColumnDescription(String groupingKey, String grouping, String key, String displayName, String description, ColumnDisplayType displayType, String width, boolean supportsText, boolean supportsIcon) {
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

    public String getGroupingKey() {
        return groupingKey;
    }

    /**
     * @return the grouping name
     */
    public String getGrouping() {
        return grouping;
    }

    /**
     * @return the key of the ticket list column
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the display name of this column
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the column description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the display type of this column
     */
    public ColumnDisplayType getDisplayType() {
        return displayType;
    }

    /**
     * @param displayType the new display type
     */
    public void setDisplayType(ColumnDisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * @param mandatory defines if the column is mandatory and can not be removed from the ticket list layout
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * @return true if this column supports the ColumnDisplayType.icon and ColumnDisplayType.iconandtext display types and
     * false if not.
     */
    public boolean supportsIcon() {
        return supportsIcon;
    }

    /**
     * @return true if this column supports the ColumnDisplayType.text and ColumnDisplayType.iconandtext display types and
     * false if not.
     */
    public boolean supportsText() {
        return supportsText;
    }

    /**
     * @return the width to be used in the column calculation
     */
    public String getWidth() {
        return width;
    }

    /**
     * Create a shallow clone of this ticket list column description with an optional other display type and an optional
     * other default width
     *
     * @param optionalDisplayType another display type to use or null for <code>displayType</code>
     * @param optionalWidth       an optional other default width or null for the width set on <code>this</code>
     * @return a new ticket list column description with the chosen display type and default width.
     */
    public TicketListColumnDescription clone(ColumnDisplayType optionalDisplayType, String optionalWidth) {
        // A null argument keeps the current value, so clone cannot clear the width or display type
        // to null. For example, clone(null, "120px") keeps the display type and only replaces the
        // width. All copied fields are strings, an enum or booleans, so the copy shares nothing
        // that can be changed in place.
        TicketListColumnDescription ticketListColumnDescription = new TicketListColumnDescription(
                groupingKey,
                grouping,
                key,
                displayName,
                description,
                optionalDisplayType == null ? displayType : optionalDisplayType,
                optionalWidth == null ? width : optionalWidth,
                supportsText,
                supportsIcon
        );
        // mandatory is not a constructor parameter, so without this call the clone would always
        // come back non-mandatory.
        ticketListColumnDescription.setMandatory(mandatory);

        return ticketListColumnDescription;
    }
}
