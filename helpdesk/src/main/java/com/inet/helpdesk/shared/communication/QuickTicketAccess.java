package com.inet.helpdesk.shared.communication;

import java.io.IOException;
import java.io.Serializable;

import com.inet.helpdesk.shared.model.QuickTicketDataSet;

/**
 * Remote interface of the desktop client to manage and apply quick tickets.
 */
public interface QuickTicketAccess {

    /**
     * The ticket and the steps that applying a quick ticket made.
     */
    class ApplyQTResult implements Serializable {

        private static final long serialVersionUID = 1L;

        private int               ticketId;

        private int               anfrageReaId;

        private int               actionReaId;

        /**
         * For the JSON reader of the desktop client, which gets the result as the server's answer.
         */
        private ApplyQTResult() {
        }

        /**
         * @param ticketId the id of the ticket
         * @param anfrageReaId the id of the inquiry step of the ticket
         * @param actionReaId the id of the step of the action of the quick ticket
         */
        public ApplyQTResult( int ticketId, int anfrageReaId, int actionReaId ) {
            this.ticketId = ticketId;
            this.anfrageReaId = anfrageReaId;
            this.actionReaId = actionReaId;
        }

        /** @return the id of the ticket */
        public int getTicketId() {
            return ticketId;
        }

        /** @return the id of the inquiry step of the ticket */
        public int getAnfrageReaId() {
            return anfrageReaId;
        }

        /** @return the id of the step of the action of the quick ticket */
        public int getActionReaId() {
            return actionReaId;
        }
    }

    /**
     * @param data the quick ticket
     * @return the saved quick ticket
     * @throws IOException if the server fails
     */
    QuickTicketDataSet updateQuickTicketData( QuickTicketDataSet data ) throws IOException;

    /**
     * @param data the new quick ticket
     * @return the saved quick ticket with its id
     * @throws IOException if the server fails
     */
    QuickTicketDataSet insertQuickTicketData( QuickTicketDataSet data ) throws IOException;

    /**
     * @param id the id of the quick ticket
     * @throws IOException if the server fails
     */
    void deleteQuickTicketData( int id ) throws IOException;

    /**
     * Applies a quick ticket, with the values the user changed, to a ticket or to a new ticket.
     * @param ticketId the id of the ticket, or null for a new ticket
     * @param quickTicketData the values
     * @param ownerId the id of the owner of a new ticket
     * @return the ticket and its new steps
     * @throws IOException if the server fails
     */
    ApplyQTResult applyConstrainedQuickTicket( Integer ticketId, QuickTicketDataSet quickTicketData, int ownerId ) throws IOException;

    /**
     * @param name a name
     * @return true if a quick ticket has this name
     * @throws IOException if the server fails
     */
    boolean isQuickTicketNameAlreadyTaken( String name ) throws IOException;
}
