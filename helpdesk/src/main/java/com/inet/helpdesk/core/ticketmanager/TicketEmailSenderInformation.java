package com.inet.helpdesk.core.ticketmanager;

import com.inet.annotations.InternalApi;

/**
 * Sender information which can be used for sending emails from a ticket.
 */
@InternalApi
public class TicketEmailSenderInformation {

    /**
     * The id of the sender object
     */
    private String idObject;

    /**
     * The user name of the sender
     */
    private String userName;

    /**
     * The display name for the sender
     */
    private String displayName;

    /**
     * Type of the sender
     */
    private SenderType senderType;
    
    /**
     * The email address
     */
    private String email;

    /**
     * How to find the sender
     */
    @InternalApi
    public enum SenderType {
        /**
         * Constants are lower case, so name() and valueOf use these exact spellings.
         */
        owner,
        resource,
        mailbox,
        category,
        fallback
    }

    /**
     * Values are stored as passed, without null checks. There are no setters, so they stay fixed
     * after construction.
     */
    public TicketEmailSenderInformation(String idObject, String userName, String displayName, SenderType senderType, String email) {
        this.idObject = idObject;
        this.userName = userName;
        this.displayName = displayName;
        this.senderType = senderType;
        this.email = email;
    }
    
    public SenderType getSenderType() {
        return senderType;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    public String getIdObject() {
        return idObject;
    }
}
