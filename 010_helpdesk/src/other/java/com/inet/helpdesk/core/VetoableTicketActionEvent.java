package com.inet.helpdesk.core;

import com.inet.helpdesk.core.model.TicketViewModel;

/**
 * Events for the veto system using ticket actions
 */
public class VetoableTicketActionEvent
{
  /**
   * The possible action types
   */
  public enum ActionType
  {
    /**
     * save operation
     */
    Save,
    /**
     * helpdesk action
     */
    HelpdeskAction,
    /**
     * reactivation of a ticket 
     */
    Reactivate
  }

  /**
   * All four fields are final and set only in the constructor, so an event never changes after
   * creation.
   */
  private final ActionType action;

  /**
   * Holds the same model instance the caller passed in. Nothing is copied here, so changes a
   * listener makes to it reach the caller's model.
   */
  private final TicketViewModel ticket;

  private final Object source;

  private final String actionEditingText;

  /**
   * Create new event, used as a parameter in {@link VetoableTicketActionListener}.
   * @param source The source
   * @param ticket The currently used ticket model copy.
   * @param action the action
   * @param actionEditingText the editing text of the action
   */
  public VetoableTicketActionEvent( Object source, TicketViewModel ticket, ActionType action, String actionEditingText )
  {
    // No argument is checked, so any of them may be null, and the matching getter then returns
    // null.
    this.source = source;
    this.ticket = ticket;
    this.action = action;
    this.actionEditingText = actionEditingText;
  }

  /**
   * Getter for the source used in the constructor
   * @return Source
   */
  public Object getSource()
  {
    return source;
  }

  /**
   * Getter for the action type provided in the constructor
   * @return Action type
   */
  public ActionType getActionType()
  {
    return action;
  }

  /**
   * Getter for the Ticket Model instance provided in the constructor.
   * @return Dialog UI Model
   */
  public TicketViewModel getTicket()
  {
    return ticket;
  }

  /**
   * Getter for the editing text provided in the constructor
   * @return the editing text
   */
  public String getActionEditingText()
  {
    return actionEditingText;
  }

}
