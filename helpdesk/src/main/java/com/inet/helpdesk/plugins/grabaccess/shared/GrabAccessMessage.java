package com.inet.helpdesk.plugins.grabaccess.shared;

/**
 * A message between the clients and the server when a user asks another user to leave a ticket:
 * its type (for example "LeaveTicket", "LeaveTicketNo", "CancelLeave"), the ticket, the session and name of the sender
 * and the time it was sent.
 */
public class GrabAccessMessage {

    private String messageType;
    private int ticketId;
    private int sessionId;
    private String senderName;
    private long time;

    /**
     * @return the type of the message
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * @param messageType the type of the message
     */
    public void setMessageType( String messageType ) {
        this.messageType = messageType;
    }

    /**
     * @return the id of the ticket
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * @param ticketId the id of the ticket
     */
    public void setTicketId( int ticketId ) {
        this.ticketId = ticketId;
    }

    /**
     * @return the id of the session of the sender
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId the id of the session of the sender
     */
    public void setSessionId( int sessionId ) {
        this.sessionId = sessionId;
    }

    /**
     * @return the name of the sender
     */
    public String getSenderName() {
        return senderName;
    }

    /**
     * @param senderName the name of the sender
     */
    public void setSenderName( String senderName ) {
        this.senderName = senderName;
    }

    /**
     * @return the time the message was sent, in milliseconds
     */
    public long getTime() {
        return time;
    }

    /**
     * @param time the time the message was sent, in milliseconds
     */
    public void setTime( long time ) {
        this.time = time;
    }

    /**
     * Checks the type of the message.
     * @param type the type to compare
     * @return true if the message has the type
     */
    public boolean isType( String type ) {
        return type != null && type.equals( messageType );
    }

}
