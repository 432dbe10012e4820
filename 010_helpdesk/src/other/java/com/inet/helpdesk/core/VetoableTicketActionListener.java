package com.inet.helpdesk.core;

/**
 * Veto listener for ticket actions
 */
public interface VetoableTicketActionListener
{

  /**
   * The request for change to a ticket model.
   *
   * @param evt Event instance
   * @return the veto state
   * @throws TicketVetoException in case of vetoing
   */
  public int vetoableValueChange( VetoableTicketActionEvent evt ) throws TicketVetoException;
}
