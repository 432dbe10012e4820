package com.inet.helpdesk.ticketmanager.dao;

/**
 * Interface to clear the cache of the read dao.
 */
public interface TicketReadDAOCacheCleaner
{
  /**
   * Clear the cache of a ticket.
   *
   * @param ticketID
   *          ID of ticket
   */
  public void clearTicket( int ticketID );

  /**
   * Clear the list of rea steps of a ticket.
   *
   * @param ticketID
   *          the id of the ticket
   */
  public void clearListOfReaSteps( int ticketID );

  /**
   * Clear the cache of a rea step.
   *
   * @param reaStepID
   *          ID of rea step
   */
  public void clearReaStep( int reaStepID );

  /**
   * Clear the cache of a rea step text.
   *
   * @param reaStepID
   *          ID of rea step
   */
  public void clearReaStepText( int reaStepID );

  /**
   * Clear the cache of a list of tickets in a bundle.
   *
   * @param bundleID
   *          the bundle ID
   */
  public void clearListOfTicketsInBundle( int bundleID );

  /**
   * Clear complete ticket cache.
   */
  public void clearAllTicketsInCache();

}
