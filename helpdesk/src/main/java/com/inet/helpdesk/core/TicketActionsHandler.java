package com.inet.helpdesk.core;

import com.inet.helpdesk.core.model.ActionModel;

/**
 * Handler to configure the different ticket actions
 */
public interface TicketActionsHandler
{

  /**
   * Get the action at the given position
   *
   * @param index the position
   * @return the action
   */
  public ActionModel getActionAt( int index );

  /**
   * Get the number of possible actions
   *
   * @return the number of actions
   */
  public int getActionCount();

  /**
   * Add an action to the table.
   *
   * @param action the action to add
   * @throws IllegalArgumentException if the action was not added because of duplicated names.
   */
  public void add( ActionModel action )
    throws IllegalArgumentException;

  /**
   * Disable workflows if not needed.
   */
  public void disableWorkflows();

  /**
   * Disable Quicktickets if not needed.
   */
  public void disableQuicktickets();

  /**
   * Veto to process the given actions.
   *
   * @param actions the action that are vetoed also for child actions of these actions.
   */
  public void veto( ActionModel... actions );

  /**
   * Disable all ITIL-Slave functionalities
   */
  public void disableItilSlaveFunctions();
}
