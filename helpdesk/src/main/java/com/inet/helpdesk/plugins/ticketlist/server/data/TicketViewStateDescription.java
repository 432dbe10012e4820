package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Data transfer object that describes a ticket view state.
 */
@JsonData
public class TicketViewStateDescription {

    /**
     * Values are stored exactly as given, with no null or range checks. Only parentId is
     * documented as possibly null.
     */
    private String id;

    private String parentId;

    private TicketViewGroupDescription grouping;

    private String displayName;

    private String description;

    private String iconKey;

    /**
     * Both counts are plain ints set once by the constructor. Nothing keeps unreadCount at or
     * below totalCount.
     */
    private int totalCount;

    private int unreadCount;

    /**
     * Keys and values are free-form strings. The class puts no constraint on their content.
     */
    private Map<String, String> extras;

    /**
     * Creates a new ticket view state description.
     *
     * @param id - a state id
     * @param parentId - a parent state id or null if no parent state exists
     * @param grouping - the group description of ticket view state
     * @param displayName - a name to show in the ui
     * @param description - a description of the state
     * @param iconKey - a key to get the icon of the ticket view state
     * @param totalCount - the total ticket count
     * @param unreadCount - the unread ticket count
     * @param extras - a map with additional data
     */
    public TicketViewStateDescription(String id,
                                      String parentId,
                                      TicketViewGroupDescription grouping,
                                      String displayName,
                                      String description,
                                      String iconKey,
                                      int totalCount,
                                      int unreadCount,
                                      Map<String, String> extras) {
        this.id = id;
        this.parentId = parentId;
        this.grouping = grouping;
        this.displayName = displayName;
        this.description = description;
        this.iconKey = iconKey;
        this.totalCount = totalCount;
        this.unreadCount = unreadCount;
        // The map is kept by reference, not copied, so later changes made by the caller show up in
        // this object.
        this.extras = extras;
    }

    /**
     * Constructor for JSON serialization.
     */
    private TicketViewStateDescription() {
        // for JSON
    }

    /**
     * @return the grouping of this view state
     */
    public TicketViewGroupDescription getGrouping() {
        return grouping;
    }

    /**
     * @return the user visible name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the user visible description
     */
    public String getDescription() {
        return description;
    }

}
