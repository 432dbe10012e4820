package com.inet.helpdesk.core.ticketmanager;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.id.GUID;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface defines methods that are available for manipulating the ticket data (i.e. inserting, changing and deleting).
 */
public interface TicketManipulator {

  /**
   * Applies the given {@link ActionVO} to the ticket and creates a ReaStep from the given rea step text and data.
   *
   * @param ticketId
   *          the Id of the Ticket.
   * @param reaStepDataNew
   *          the MutableReaStepData which should be applied to the ReaStep.
   * @param reaStepTextVO
   *          the ReaStepText which should be applied to the ReaStep.
   * @param action
   *          the action to apply
   * @param args
   *          additional arguments for the operation
   * @return the Id of the created reaStep
   * @throws PersistenceException
   *           if the action could not be persisted
   */
  int applyAction(int ticketId, @Nonnull MutableReaStepData reaStepDataNew, @Nonnull ReaStepTextVO reaStepTextVO, ActionVO action, @Nullable ExtensionArguments args )
      throws PersistenceException;

  /**
   * Updates the data of the given ticket.
   *
   * @param ticketId
   *          the id of the ticket to update
   * @param itm
   *          the new ticket data
   */
  void updateTicketData( int ticketId, MutableTicketData itm );

  /**
   * Escalates a specified ticket and creates a new reastep
   *
   * @param ticketID
   *          the ID of the ticket to escalate
   * @param authorGUID
   *          the author that escalated the ticket
   * @param reaStepText
   *          the escalation text
   * @param sendNotification
   *          whether to send out a notification email
   * @return the new RS created by the escalation
   */
  int escalateTicket( int ticketID, GUID authorGUID, ReaStepTextVO reaStepText, boolean sendNotification );

  /**
   * Bundles several tickets to each other and assigns a master ticket, or creates a bundle where no bundle was before.
   *
   * @param master
   *          the master of the bundle
   * @param tickets
   *          the rest of the tickets to put into the bundle
   */
  int bundleTickets( int master, List<Integer> tickets );

  /**
   * Unbundles several tickets from each other.
   *
   * @param master
   *          the master ticket (given any ID in the bundle)
   * @param tickets
   *          the tickets to unbundle from the bundle
   */
  int unbundleTickets( int master, List<Integer> tickets );

  /**
   * Updates the text of a ReaStep.
   *
   * @param reaStepId
   *          the ID of the ReaStep
   * @param reaStepText
   *          the new text of the ReaStep
   * @param args the arguments of the update operation
   */
  int updateReaStepText( int reaStepId, ReaStepTextVO reaStepText,
                         @Nullable ExtensionArguments args );

  /**
   * Changes the ticket's read status to read.
   *
   * @param ticketID      the id of the ticket to change
   * @return true if the update was performed, false if the read status was already read.
   */
  boolean changeTicketStatusToRead( int ticketID );

  /**
   * Changes the ticket's read status to unread.
   *
   * @param ticketID      the id of the ticket to change
   * @return true if the update was performed, false if the read status was already unread.
   */
  boolean changeTicketStatusToUnread( int ticketID );

  /**
   * Closes the ticket.
   *
   * @param ticketID
   *          the ID of the ticket to close/finish
   * @return the ID of the created rea step (maybe -1)
   */
  int closeTicket( int ticketID, @Nullable ReaStepTextVO reaStepTextDelete, ExtensionArguments extensionArguments );

  /**
   * Deletes a specific ticket with the provided ReaStepText.
   *
   * @param ticketID
   *          the ID of the ticket to delete
   * @param reaStepTextDelete
   *          the ReaStepTextVO to create the ReaStep entry from
   * @param args
   *          the args of the delete process.
   * @return the new id of the created rea step (maybe -1)
   */
  int deleteTicket( int ticketID, ReaStepTextVO reaStepTextDelete, ExtensionArguments args );

  /**
   * Reactivates a deleted ticket, without specifying any REA Step information.
   *
   * @param ticketID
   *          the ID of a deleted ticket
   * @return the ID of the REA step of the reactivation
   */
  int reactivateTicket( int ticketID );

  /**
   * General creation of a ticket. A reaStep Text Object is required.
   *
   * @param reaStepText
   *          the reastep text used
   * @param ticket
   *          the to be inserted ticket
   * @param creator
   *          the sender or null if no sender exist
   * @param args
   *          the extension argument of the creation.
   * @return the ticket vo object
   */
  TicketVO createTicket( ReaStepTextVO reaStepText, MutableTicketData ticket, @Nullable String creator, @Nullable ExtensionArguments args );

  /**
   * Adds a comment to the ticket.
   *
   * @param ticketID
   *          the ticket id
   * @param reaStepTextVO
   *          the reaStepTextVO
   * @param extensionArguments
   *          the extension arguments of the operation.
   * @return the id of the new rea step.
   */
  int addComment( int ticketID, ReaStepTextVO reaStepTextVO, ExtensionArguments extensionArguments );

  /**
   * Performs a manipulation of tickets.
   *
   * @param dataconsumer
   *          the consumer that uses the TicketOperationModel to perform actions on the ticket
   */
  void performManipulation( Consumer<TicketOperationModel> dataconsumer );

  /**
   * Changes a ticket's additional access. This does not change the standard read/write access flags but rather adds/removes some additional access data.
   * <p>
   * <b>Warning:</b> Removing a group that built the last possibility to write to the ticket may result in dangling tickets with no write access at all. It is
   * up to the caller to make sure this is not the case.
   *
   * @param ticketID
   *          the ticket that shall be changed
   * @param additionalAccess
   *          the groups/users to add/remove and the flags that shall be set
   */
  void changeTicketAdditionalAccess( int ticketID, TicketAdditionalAccessValue additionalAccess );

  /**
   * Updates the {@link MutableReaStepData} of the ReaStep with the given id.
   *
   * @param reaStepID
   *          the id of the ReaStep to update.
   * @param reaStepDataNew
   *          the new ReaStepDataSet
   */
  void updateReaStepData( int reaStepID, MutableReaStepData reaStepDataNew );

  /**
   * Sets the read state of the ReaStep to true.
   *
   * @param ticketID
   *          the id of the ticket to set the state of
   * @param reaStepID
   *          the id of the ReaStep to update.
   */
  void markReaStepAsRead( int ticketID, int reaStepID );

  /**
   * Sets the read state of the ReaStep to false.
   *
   * @param ticketID
   *          the id of the ticket to set the state of
   * @param reaStepID
   *          the id of the ReaStep to update.
   */
  void markReaStepAsUnread( int ticketID, int reaStepID );

  /**
   * Adds a listener for ticket changes.
   *
   * @param eventOb
   *          the listener to add
   */
  void addTicketChangeListener( TicketEventListener eventOb );

  /**
   * Removes a listener for ticket changes.
   *
   * @param eventOb
   *          the listener to remove
   */
  void removeTicketChangeListener( TicketEventListener eventOb );

}
