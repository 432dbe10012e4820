package com.inet.helpdesk.core;

/**
 * Listener for change events in the ticket tree.
 *
 */
public interface TicketSelectionChangeListener
{

  /**
   * Qucick processing of tree selection change without additional data from server
   *
   */
  public void ticketChanged( TicketSelectionChangeEvent ev );

  /**
   *
   * Processing of changes when the newly arrived tickets have arrived and are configured for use in Attachment or
   * dialogs etc.
   */
  public void ticketConfigComplete( TicketSelectionChangeEvent ev );
}
