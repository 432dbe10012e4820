// Stand-in for the platform's calendar share, written from the program's calls; not the maker's code.
package com.inet.calendar.model;

import com.inet.id.GUID;

/**
 * A user or group with whom a calendar is shared.
 */
public class ShareEntry {

    private final GUID userId;
    private final GUID groupId;
    private final CalendarPermission permission;

    /**
     * @param userId the user or null
     * @param groupId the group or null
     * @param permission what they may do
     */
    public ShareEntry( GUID userId, GUID groupId, CalendarPermission permission ) {
        this.userId = userId;
        this.groupId = groupId;
        this.permission = permission;
    }
}
