package com.inet.helpdesk.core.data;

/**
 * Called when a ticket is assigned to a resource, to notify its members; registered at the server plugin
 * manager.
 */
public interface ResourceNotificationListener
{
    /**
     * @param resID the ID of the resource
     * @param created whether the ticket is new
     * @param causedByUserID the ID of the user who assigned the ticket
     * @param orderID the ID of the ticket
     */
    void notifyResource( int resID, boolean created, int causedByUserID, int orderID );
}
