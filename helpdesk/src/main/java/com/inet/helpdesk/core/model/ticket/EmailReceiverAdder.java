package com.inet.helpdesk.core.model.ticket;

import java.util.List;

import com.inet.helpdesk.shared.model.user.User;

/**
 * Adds receivers to the mails of a ticket (e.g. the users that a plugin stores with the ticket); registered at
 * the server plugin manager.
 */
public interface EmailReceiverAdder
{
    /**
     * @param toAddTo the receivers, to add to
     * @param ticket the ticket
     * @param receiverType the kind of receivers (the ordinal of the receiver type: to, CC or all)
     * @param answerAll whether the mail answers all
     */
    void addReceivers( List<User> toAddTo, Ticket ticket, int receiverType, boolean answerAll );
}
