package com.inet.helpdesk.core.ticketmanager.fields.action;

/**
 * Listener for action changes.
 */
public interface ActionListener
{

    /**
     * An action was deleted.
     * 
     * @param actionId the id of the action which was deleted
     */
    void actionDeleted( int actionId );

}
