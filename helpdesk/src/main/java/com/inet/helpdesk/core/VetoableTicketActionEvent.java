package com.inet.helpdesk.core;

import com.inet.helpdesk.core.model.TicketViewModel;

/**
 * A change event to describe a change within a ModelTicket.
 */
public class VetoableTicketActionEvent
{

  /**
   * This tells a veto listener which kind of ticket action is about to happen.
   */
  public enum ActionType
  {
    Save,
    HelpdeskAction,
    Reactivate;
  }

  private final Object                 source;

  private final ActionType             action;

  private final TicketViewModel ticket;

  private final String actionEditingText;

  /**
   * create a VetoableTicketActionEvent Object
   * @param actionEditingText the editing text of the action
   */
  public VetoableTicketActionEvent( Object source, TicketViewModel ticket, ActionType action, String actionEditingText )
  {
    // All fields are final, so an event cannot change after it is created.
    this.source = source;
    this.ticket = ticket;
    this.action = action;
    this.actionEditingText = actionEditingText;
  }

  /**
   * @return the source
   */
  public Object getSource()
  {
    return source;
  }

  /**
   * @return the action
   */
  public ActionType getActionType()
  {
    return action;
  }

  /**
   * @return the TicketViewModel
   */
  public TicketViewModel getTicket()
  {
    return ticket;
  }

  /**
   * @return the editing text of the action
   */
  public String getActionEditingText()
  {
    return actionEditingText;
  }
}
