package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;

import java.util.List;

/**
 * Provides methods to retrieve information for given ticket ids to be used by the system.
 * <p>
 * It should only be used by the system itself.
 */
public interface TicketReaderForSystem extends TicketReaderBase
{

  /**
   * Retrieves all available ReaSteps for the ticket.
   *
   * @param ticketID
   *          the ID of the ticket for which the ReaSteps should be retrieved
   * @return a list of all ReaSteps that exist for the ticket
   */
  List<ReaStepVO> getReaStepsForTicket( int ticketID );

}
