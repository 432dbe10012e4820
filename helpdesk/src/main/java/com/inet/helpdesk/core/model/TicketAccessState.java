package com.inet.helpdesk.core.model;

/**
 * This interface is the definition of the rights to access a ticket.
 * 
 *  
 */
public interface TicketAccessState {

    /**
     * Tests whether the the ticket is fully editable based on its state and theuser who has opened it.
     * 
     * @return true if the ticket is fully editable
     */
    public boolean isFullEditable();

    /**
     * Tests whether the the ticket is a master ticket.
     * 
     * @return true if the ticket is a master ticket
     */
    public boolean isMasterTicket();

    /**
     * Test whether ticket has any permission flags set
     *
     * @return true the ticket is valid
     */
    public boolean isValid();

    /**
     * Indicates if the simple user is owner of the ticket
     * @return <code>true</code> if the simple user is owner of the ticket, else <code>false</code>
     */
    public boolean isTicketOwned();

    /**
     * This ticket is allowed to reactivate?
     * @return the reactivate permission
     */
    public boolean isReactivatable();

    /**
     * Is this status be used for send actions to.
     * @return <code>true</code> if the status is allowed to be set, else <code>false</code>.
     */
    public boolean isEditableStatus();

    /**
     * This ticket is ready to request from the user?
     * @return the request permission
     */
    public boolean isRequestState();

    /**
     * The user should not have the possibility to change the status of the waitstate.
     * @return <code>true</code> if no changes in the waitstate is allowed else <code>false</code>
     */
    public boolean isSecondPersonAccess();
}
