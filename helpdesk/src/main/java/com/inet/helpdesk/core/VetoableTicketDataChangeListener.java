package com.inet.helpdesk.core;

/**
 * Interface used to notify Listeners outside of view model about changing attributes in a TicketViewModel. Can be
 * used in Client side controller to influence changes from View that have effect on ModelTicket
 *
 */
public interface VetoableTicketDataChangeListener
{

  /**
   * called when an attribute in view or model that wants to be interrupted somehow
   * 
   * @param ev contains the ticketviewmodel, the DbColumn and the old and new Values
   * @throws TicketVetoException thrown if the change should be forbidden
   */
  public void vetoableValueChange( VetoableTicketDataChangeEvent ev )
    throws TicketVetoException;
}
