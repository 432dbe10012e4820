package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;

import javax.annotation.Nonnull;

/**
 * Base prototype of {@link TicketListChangeMonitor} that does nothing.
 */
class BaseTicketListChangeMonitor {

  /**
   * Current state of the ticket list
   */
  private TicketListState state;

  /**
   * The current ticket view factory
   */
  private TicketViewSearchCommandFactory factory;

  /**
   * Create the instance
   *
   * @param state   the ticket list state
   * @param factory the ticket view factory
   */
  BaseTicketListChangeMonitor(TicketListState state, TicketViewSearchCommandFactory factory) {
    // Both fields can be replaced later through setTicketListState and updateFactory, so callers
    // should read them through the getters rather than keep their own copy.
    this.state = state;
    this.factory = factory;
  }

  /**
   * Set the new view parameter this monitor checks.
   *
   * @param state the new ticket list state object
   */
  void setTicketListState(@Nonnull TicketListState state) {
    // Only the state reference is swapped; the factory stays as it is.
    this.state = state;
  }

  /**
   * @return current ticket list state object
   */
  @Nonnull
  TicketListState getTicketListState() {
    return state;
  }

  /**
   * @return the factory of current ticket view tree node
   */
  TicketViewSearchCommandFactory getFactory() {
    return factory;
  }

  /**
   * Set a new version of the current factory instance
   *
   * @param factory factory to update
   */
  void updateFactory(@Nonnull TicketViewSearchCommandFactory factory) {
    // Only the factory reference is swapped; the ticket list state is kept.
    this.factory = factory;
  }

  /**
   * mark all current visible tickets as changed and send an update.
   */
  void markAllVisibleTicketsChanged() {
  }

  /**
   * check for all current visible tickets if they have changed.
   */
  void checkForVisibleChanges() {
  }
}
