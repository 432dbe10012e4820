/*
 * Selection listener handed to the dispatching coordinator: it keeps the session user it was
 * created for and whichever OrderProcessingOptions arrives through setTicketDataChangeHandler,
 * while both selection callbacks leave that state unchanged.
 */
package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.core.TicketActionsHandler;
import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.DefaultTicketSelectionChangeListener;

/**
 * Implements the ticket rules for the Ticket dispatcher
 */
public class TicketDispatchingRules implements DefaultTicketSelectionChangeListener {

  private final User sessionUser;

  /**
   * Null until setTicketDataChangeHandler is called; each call replaces the previous handler.
   */
  private TicketActionsHandler handler;

  public TicketDispatchingRules(User sessionOwner) {
    this.sessionUser = sessionOwner;
  }

  @Override
  public void ticketChanged(TicketSelectionChangeEvent evt) {
  }

  @Override
  public void setTicketDataChangeHandler(OrderProcessingOptions handler) {
    this.handler = handler;
  }

  @Override
  public void ticketConfigComplete(TicketSelectionChangeEvent evt) {
  }

}
