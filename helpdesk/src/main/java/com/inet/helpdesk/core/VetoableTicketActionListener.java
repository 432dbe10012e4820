package com.inet.helpdesk.core;

/**
 * Interface used to veto actions or value changes in a TicketViewModel from Listeners outside of view model. Can be used
 * in Client side controller to influence changes from Vieww that have effect on ModelTicket
 *
 */
public interface VetoableTicketActionListener
{

  /**
   * called when a action occurs in view or model that wants to be interrupted somehow (as may be registered any number
   * of times)
   */
  public void vetoableValueChange( VetoableTicketActionEvent saveEvent )
    throws TicketVetoException;
}
