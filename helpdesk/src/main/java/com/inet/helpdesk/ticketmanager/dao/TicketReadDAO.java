package com.inet.helpdesk.ticketmanager.dao;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DAO for tickets and rea steps.
 */
public interface TicketReadDAO
{

  /**
   * Get the e-mail addresses of all linked rea steps.
   *
   * @param ticketID
   *          ID of the ticket
   * @return list of e-mail addresses
   */
  List<ReaStepEmailAddresses> getAllReaStepEmailAddresses( int ticketID );

  /**
   * Get information for senders of all rea steps for a specific tickets.
   *
   * @param ticketID
   *          ID of the ticket
   * @return all sender information for the ticket with the ID passed
   * @throws ServerDataException
   *           if an error occurred
   */
  List<TicketEmailSenderInformation> getSenderInformationForTicket( int ticketID ) throws ServerDataException;

  /**
   * Get tickets in bundle.
   *
   * @param bundleID
   *          the bundle ID
   * @param includeMasterTicket
   *          true to return master ticket too
   * @return the tickets
   */
  List<TicketVOSingle> getTicketsInBundle( int bundleID, boolean includeMasterTicket );

  /**
   * Get ticket IDs in bundle.
   *
   * @param bundleID
   *          the bundle ID
   * @return the tickets IDs
   */
  List<Integer> getTicketIDsForBundleID( int bundleID );

  /**
   * Get a ticket from the server.
   *
   * @param ticketID
   *          the ticket ID
   * @return the ticket or null if not found
   */
  TicketVOSingle getTicket( int ticketID );

  /**
   * Get all rea steps of a specific ticket.
   *
   * @param ticketId
   *          the ticket's ID
   * @return all rea steps
   */
  List<ReaStepVO> getReaStepsForTicket( int ticketId );

  /**
   * Get rea step ids of a specific ticket.
   *
   * @param ticketId
   *          the ticket's ID
   * @return all rea steps ids
   */
  List<Integer> getReaStepIDsForTicket( int ticketId );

  /**
   * Get count of rea steps to a specific ticket.
   *
   * @param ticketId
   *          the ticket's ID
   * @return the number of rea steps
   */
  int getReaStepCountForTicket( int ticketId );

  /**
   * Get all rea texts of a specific ticket.
   *
   * @param ticketId
   *          the ticket's ID
   * @return all rea texts
   */
  Map<Integer, ReaStepTextVO> getReaStepTextsForTicket( int ticketId );

  /**
   * Get the rea step texts for all specified rea step ids.
   *
   * @param reaStepIDs
   *          a List of rea step ids
   * @return a List of ReaStepTextVO objects
   */
  List<ReaStepTextVO> getReaStepTexts( Collection<Integer> reaStepIDs );

  /**
   * Get a rea text of a specific ticket.
   *
   * @param reaStepID
   *          the rea step's ID
   * @return the rea step text
   */
  ReaStepTextVO getReaStepText( int reaStepID );

  /**
   * Get tickets.
   *
   * @param ticketIDs
   *          the list of ticket IDs (must not be null and must not contain null)
   * @return list of tickets
   */
  List<TicketVOSingle> getTickets( Collection<Integer> ticketIDs );

  /**
   * Gets the ids of the tickets which are linked as ITIL sub tickets to the ticket with the given ticket id
   *
   * @param masterTicketID
   *          id of the master ticket
   * @return list of the ids of the linked ITIL slave tickets
   */
  List<Integer> getITILSlaves( int masterTicketID );

  /**
   * Returns an iterator over the ids of all tickets
   *
   * @return iterator of ticket id's
   */
  @Nonnull
  Iterator<Integer> getTicketIdIterator();

  /**
   * Returns an iterator over the information of all tickets that are subtickets of a ITIL ticket
   *
   * @return iterator of slave infos
   */
  @Nonnull
  Iterator<SlaveInfo> getSlaveInfoIterator();

  /**
   * Returns an iterator over the ids of all rea-steps
   *
   * @return iterator of all rea-step-id's
   */
  @Nonnull
  Iterator<Integer> getReaStepIdIterator();

  /**
   * Get a rea step.
   *
   * @param reaStepID
   *          the rea step's ID
   * @return the rea step's infos (can be null if no rea step was found for this ID)
   */
  @Nullable
  ReaStepVO getReaStep( int reaStepID );

  /**
   * Find ticket bundles by using the given ticket id range.
   *
   * @param fromID
   *          the from ticket id
   * @param toID
   *          the to ticket id
   * @return all ticket bundle ids matching the given ticket id range
   */
  List<Integer> findTicketBundlesInRangeOfTicketIDs( int fromID, int toID );

  /**
   * Find ticket bundles changed since the given date.
   *
   * @param lastModified
   *          Timestamp with the Number of milliseconds since January 1, 1970, 00:00:00 GMT.
   * @return all ticket bundle ids matching the given date
   */
  List<Integer> findTicketBundlesByDate( long lastModified );

  /**
   * Query all ticket bundle ids marked as delete.
   *
   * @return ticket bundle ids marked as delete.
   */
  List<Integer> findTicketBundlesMarkedAsDeleted();

  /**
   * List all tickets in the given resource.
   *
   * @param resourceID
   *          ID of the resource
   * @return the tickets with the resource assigned
   */
  TicketReadDAOImpl.TicketsInResource listTicketsInResource( int resourceID );

  /**
   * Get IDs of all tickets which have fields which reference specific user.
   *
   * @param userID
   *          ID of the user
   * @return list of IDs of tickets with field referencing user with given id
   */
  List<Integer> listTicketsWithReferencesToUser( int userID );

  /**
   * List tickets, which can be finished.
   *
   * @param expireDate
   *          timestamp, which is used to decide, which tickets can be finished
   * @param expireAfterDays
   *          number of days, after which the tickets can expire, if not modified before
   * @return list of tickets, which can be finished.
   */
  List<Integer> listAutoFinishableTickets( long expireDate, int expireAfterDays );
}
