package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

/**
 * Backdoor interface for the ticket manipulator that may only be used by a selected few parts of the Helpdesk core.
 * <p/>
 * It contains special methods, like the generation of new ticket and REA step IDs via {@link #getIDGenerator()} and
 * the update of the {@link ReaStepTextVO} text of a single REA step.
 */
@Deprecated
public interface TicketManipulatorBackdoor {


    void updateAttachmentFlag(int ticketID);
    void notifyNewTicketCreatedUpdateSearchIndexAfterwardsAndSendEvent(int ticketID);

    /**
     * Use this method (or one of its variants) to execute your logic, that changes the ticket IN THE DATASTORE.<br>
     * After the method has executed the callable, the ticket search index is updated and an event is sent.
     *
     * @param ticketID the ID of the ticket to update
     * @param callable the callable that performs the update. It may return a value.
     * @param <V> the return type of the callable instance. It may be {@link Void}.
     */
    <V> V updateTicketWithFieldChangeReaStepsAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketID,
                                                                                         Callable<V> callable )
        throws SQLException;

    <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketID,
                                                                  Callable<V> callable )
        throws SQLException;

    <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketID,
                                                                  boolean wasCreated,
                                                                  Callable<V> callable )
        throws SQLException;

    <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketID,
                                                                  Callable<V> callable,
                                                                  boolean wasCreated )
        throws SQLException;

    /**
     * Use this method to insert and update the text of a single REA step without checking the server options.
     *
     * @param ticketID the ID of the ticket
     * @param reaStepText the text of the REA step
     */
    boolean updateReaStepTextWithoutCheckingServerOptions( int ticketID, ReaStepTextVO reaStepText );

    /**
     * Returns the generator for new ticket and REA step IDs.
     */
    IDGeneratorBackdoor getIDGenerator();

    /**
     * Generator for fresh ticket and REA step IDs. getLastUsedTicketID reads the last ticket ID
     * without advancing it, and reset discards all generator state.
     */
    interface IDGeneratorBackdoor {

        /**
         * Recologize currently unused ticket ID and return it.
         *
         * @return ticket ID
         */
        public int generateNewTicketID();

        /**
         * Recologize currently unused REA step ID and return it.
         *
         * @return REA step ID
         */
        public int generateNewReaStepID();

        /**
         * Return the last used ticketID, without incrementing the internally used ID!
         */
        public int getLastUsedTicketID();

        /**
         * Resets all generator data.
         */
        public void reset();
    }

    /**
     * Updates the REA step fields of the given ticket from reaStepData, which is marked non-null.
     */
    void updateReaStepFields( int ticketID,
                           @Nonnull MutableReaStepData reaStepData );

    /**
     * Obtains the backdoor by casting the ticket manager's manipulator. This throws
     * ClassCastException if that manipulator does not implement this interface.
     */
    static TicketManipulatorBackdoor getBackdoor(){
        return (TicketManipulatorBackdoor)TicketManager.getManipulator();
    }
}
