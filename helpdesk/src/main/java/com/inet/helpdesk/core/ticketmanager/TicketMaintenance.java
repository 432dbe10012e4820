package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.id.GUID;

import java.util.List;

/**
 * Provides some utilities for maintenance tasks, primarily useful in the setup phase of the ticket manager.
 *
 */
public interface TicketMaintenance
{

  /**
   * Deletes the ticket including all links and references.
   *
   * @param ticketID the ID of the ticket that shall be deleted
   */
  public void deleteTicket( int ticketID );

  /**
   * Deletes all tickets that are marked for deletion. <br>
   * This involves removing all references to them.
   *
   * @see TicketManipulator#deleteTicket(int, ReaStepTextVO, ExtensionArguments)
   */
  void deleteAllTicketsMarkedAsDeleted();

  /**
   * This method deletes all tickets older than the given date.
   *
   * @param nbrDays the the date beyond which the tickets shall be deleted
   */
  public void deleteTicketsByDate( long nbrDays );

  /**
   * Deletes all tickets with an ID besides two given IDs and all their
   * connections. This method should be used to normalize the ticket IDs.
   *
   * @param int1
   *          smaller ID that shall not be deleted
   * @param int2
   *          bigger ID that shall not be deleted
   */
  public void deleteTicketsByID( int int1, int int2 );

  /**
   * Moves all tickets that are currently linked to resources with the specified
   * ids, or that are part of a category with the specified ids to either the
   * default resource or default category - depending on which case applies.
   * <p>
   * The method can be seen as a secure way to remove resources and categories.
   * <p>
   * Note: Categories in the attributes are only deleted (moved) if the
   * attribute group is no longer part of any attribute list. Therefore the root
   * group will no longer be moved, unless it is no longer part of any attribute
   * list as well. However you can move tickets out of the attribute group of
   * the default category by deleting the default category. The tickets will be
   * moved to the default resource.
   *
   * @param toDelete
   *          the ids of the resources and categories that shall be deleted from
   *          the tickets
   * @param defaultID
   *          the id of the default resource/category that shall be inserted
   *          into the tickets
   */
  public void moveAllTicketsFromDeletedResources( List<Integer> toDelete, int defaultID );

  /**
   * Enhances the rea step with the specified ID with information about how much
   * time was spent until this step was edited. <br>
   * Depending on the provided <code>reaStepProcessingTime</code>, it updates:
   * <ol>
   * <li>The processing time itself (if <code>reaStepProcessingTime</code> is an
   * absolute measurement)</li>
   * <li>The start time needed to calculate the processing time (if
   * <code>reaStepProcessingTime</code> is a relative measurement.</li>
   * </ol>
   * <p>
   * <b>Warning: </b> This method shall only be used by the setup process.
   * Calling it directly somewhere else might cause inconsistencies, since it
   * does not trigger notifications, does not use the cache, does not store the
   * rea step and requires direct database access. <br>
   *
   * @param reaStepID
   *          the id of the rea step that shall be enhanced
   * @param reaStepProcessingTime
   *          the information to the rea step as well as the information if the
   *          information is a relative or absolute number.
   * @param considerExistingInformation
   *          if existing information in the rea step shall be overwritten or
   *          not
   */
  public void updateReaStepProcessingTime( int reaStepID, ProcessingTime reaStepProcessingTime,
                                           boolean considerExistingInformation );

  /**
   * Removes all references to the given user from all tickets and all Rea
   * Steps. <br>
   * This method does not remove the user from the ui user list of the ticket.
   * <p>
   * <b>Warning:</b> <br>
   * This method might lead to unexpected behaviour of deleted user. It is
   * recommended to only use it for deleting users, but not intern users.
   *
   * @param guid
   *          the GUId of the affected user
   */
  public void removeReferencesToUserAccountFromAllTicketsAndReaSteps( GUID guid );

  /**
   * Closes autofinishable Tickets (Status is visible) inactive since n milliseconds.
   *
   * @param milliSecond
   *          milliSecond (now - milliSecond) for last activity of tickets
   */
  public void closeAutoFinishableTickets( long milliSecond );

  /**
   * Applies the attachment deletion action for the {@link ReaStepTextVO} of the given ticket.
   *
   * @param ticketID
   *          the ID of the Ticket.
   * @param reaStepText
   *          the {@link ReaStepTextVO} for the Content of the ReaStep.
   * @param script
   *          the script which is used by the action
   */
  public void applyActionAnlageLoeschen( int ticketID, ReaStepTextVO reaStepText, String script );

  /**
   * Resets the ticket cache.
   */
  public void clearAllTicketsInCache();

  /**
   * Removes all data of a field which was deleted
   *
   * @param toDelete      list of fields to delete
   */
  public void deleteDataOfDeletedField( List<TicketField<?>> toDelete );

  /**
   * Resets the ticket ID-Generator
   */
  void resetTicketIDGenerator();
}
