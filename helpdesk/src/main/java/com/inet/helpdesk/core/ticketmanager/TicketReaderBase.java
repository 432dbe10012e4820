package com.inet.helpdesk.core.ticketmanager;

import com.inet.field.FieldManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.index.IndexSearchEngine;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provides methods to retrieve information for given ticket ids.
 * <p>
 * This interface provides the read only methods shared by {@link TicketReader} and {@link TicketReaderForSystem}.
 */
public interface TicketReaderBase extends FieldManager<Integer>
{

  /**
   * This method provides access to the TicketVOs
   *
   * @return the Search engine for the TicketVos
   */
  @Override
  @Nonnull
  IndexSearchEngine<Integer> getSearchEngine();

  /**
   * This method provides access to the ReaSteps
   *
   * @return the search engine for the ReaSteps
   */
  @Nonnull
  IndexSearchEngine<Integer> getReaStepSearchEngine();

  /**
   * Returns the {@link TicketVO} for the provided valid ticket ID.
   * <p>
   * <b>Warning:</b> <br>
   * This method does not check if the user has rights to read the ticket.
   *
   * @param ticketID
   *          ID for which the information should be drawn
   * @return the {@link TicketVO} for the given ticket or <code>NULL</code> if the ticket with given ID does not exist
   */
  TicketVO getTicket( int ticketID );

  /**
   * Returns the {@link ReaStepVO} for the provided valid rea step ID.
   * <p>
   * <b>Warning:</b> <br>
   * This method does not check if the user has rights to read the rea step.
   *
   * @param reaStepID
   *          the ID for which the information should be drawn
   * @return the {@link ReaStepVO} for the requested rea step or <code>NULL</code> if the ReaStep with given ID does not exist
   */
  ReaStepVO getReaStep( int reaStepID );

  /**
   * Returns the {@link ReaStepTextVO}, containing information about the rea step text, for the provided valid rea step ID.
   *
   * @param reaStepID
   *          the ID of the ReaStep for which the information should be retrieved
   * @return the {@link ReaStepTextVO} corresponding to the provided rea step ID
   */
  ReaStepTextVO getReaStepText( int reaStepID );

  /**
   * Returns the {@link TicketVO} for each provided valid ticket ID in the same sequence.
   * <p>
   * <b>Warning:</b> <br>
   * This method does not check if the user has rights to read the ticket.
   *
   * @param tickets
   *          the array of IDs for which the information should be drawn
   * @return the {@link TicketVO} for each valid ticket, or <code>NULL</code> if the ticket with given ID does not exist
   */
  List<TicketVO> getTickets( Collection<Integer> tickets );

  /**
   * Provides the slave info search engine
   *
   * @return the slave info search engine
   */
  @Nonnull
  IndexSearchEngine<SlaveInfo> getSlaveInfoEngine();

  /**
   * Returns a list of the Master Ticket and all tickets which are in the bundle of the given ticket.
   *
   * @param ticketID      the id of the ticket
   * @param onlyForSlave  whether the bundle shall only be returned for slave tickets
   * @return              a list of tickets.
   */
  List<TicketVOSingle> getTicketsInBundle( int ticketID, boolean onlyForSlave );

}
