package com.inet.helpdesk.shared.communication;

import java.io.IOException;

import com.inet.helpdesk.shared.model.ticket.NewTicketData;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;

/**
 * Remote interface of the client to create and process tickets.
 */
public interface Processing {

    /**
     * @param commandName the name of the processing command
     * @param step the new step
     * @return the id of the new step
     * @throws IOException if the server fails
     */
    Integer insertProcessingStep( String commandName, ReaStepData step ) throws IOException;

    /**
     * @param ticketData the new ticket
     * @param initialStep its first step
     * @return the first step, with the ids of ticket and step
     * @throws IOException if the server fails
     */
    ReaStepData createTicket( NewTicketData ticketData, ReaStepData initialStep ) throws IOException;

    /**
     * @param step the step that reactivates the ticket
     * @param resource the resource of the ticket
     * @param status the new status
     * @param hasDeadline whether the ticket has a deadline
     * @param sessionOfOwnerId the session of the owner, or null
     * @return the ids of the new steps
     * @throws IOException if the server fails
     */
    int[] reactivateTicket( ReaStepData step, int resource, int status, boolean hasDeadline, Integer sessionOfOwnerId ) throws IOException;

    /**
     * @param reaId the id of a step
     * @param text the new text of the step
     * @param isHtml whether the text is HTML
     * @return true if the text was changed
     * @throws IOException if the server fails
     */
    boolean updateReastepText( int reaId, String text, boolean isHtml ) throws IOException;

    /**
     * Runs the triggers of the status of the ticket if the last action kept its status.
     * @param ticketId the id of the ticket
     * @param statusBeforeChange the status before the action
     * @throws IOException if the server fails
     */
    void executeStatusTriggerIfActionDidNotChangeStatus( int ticketId, int statusBeforeChange ) throws IOException;

    /**
     * @param text a text with placeholders of auto texts
     * @param ticketId the id of the ticket whose values fill them, or null
     * @param stepId the id of the step whose values fill them, or null
     * @return the text with the placeholders filled
     * @throws IOException if the server fails
     */
    String fillAutoTextPlaceholders( String text, Integer ticketId, Integer stepId ) throws IOException;

    /**
     * Sends the action mail of the type for the ticket, as the current user.
     * @param ticketId the id of the ticket
     * @param mailType the type of the action mail, 0 sends none
     * @throws IOException if the server fails
     */
    void sendAutoMail( int ticketId, int mailType ) throws IOException;

    /**
     * Sends the action mail of the type for the ticket, as the current user, and notifies the
     * members of the ticket's resource for the types that need it.
     * @param ticketId the id of the ticket
     * @param mailType the type of the action mail, 0 sends none
     * @throws IOException if the server fails
     */
    void sendAutoMailAndNotifyResourceIfNeeded( int ticketId, int mailType ) throws IOException;
}
