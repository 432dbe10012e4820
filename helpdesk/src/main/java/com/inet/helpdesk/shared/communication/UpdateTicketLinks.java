package com.inet.helpdesk.shared.communication;

import java.io.IOException;

/**
 * Interface to update ticket links.
 */
public interface UpdateTicketLinks {

  /**
   * Create a link between two tickets.
   * @param aSlaveTicket Slaveticket id.
   * @param aMasterTicket Masterticket id.
   * @param lType link type.
   * @return Created LINK
   * @throws IOException On error
   */
  Integer createTicketlinks( int aSlaveTicket, int aMasterTicket, int lType ) throws IOException;

  /**
   * Remove an existing link between two tickets.
   * @param aSlaveTicket Slaveticket ID.
   * @param aMasterTicket Masterticket ID.
   * @throws IOException On error
   */
  void removeLink( int aSlaveTicket, int aMasterTicket ) throws IOException;

/**
   * Removes all links where aTicket is involved. This command is for use when a ticket is deleted permanently.
   * @param aTicket the ticket id
   * @throws IOException On error
   */
  void removeAllLinksFromTicket( int aTicket ) throws IOException;

}
