package com.inet.helpdesk.data;

/**
 * Result of TicketDataConnectorImpl.getGroupVersion: the highest ticket version in a group together
 * with the group's ticket count. Both values are fixed at construction.
 */
public class GroupVersionID {

    private final int version;

    private final int count;

    /**
     * @param version the highest version of the group's tickets
     * @param count the number of tickets in the group
     */
    public GroupVersionID( int version, int count ) {
        this.version = version;
        this.count = count;
    }

    public int getVersion() {
        return version;
    }

    public int getCount() {
        return count;
    }

}
