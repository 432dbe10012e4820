package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

/**
 * Extension-Interfaces for the {@link CriticalTicketDataChangeOperations#updateTicketDataWithChecks}
 * method, to modify or even cancel the data change if the validation succeeded.
 *
 */
public interface UpdateTicketDataExtension
{
  /**
   * Extension called, after creating a new reastep and before starting the validation.
   *
   * @param newTicket the {@link OperationChangedTicket} state of the operation - the current
   *          {@link ReaStepVO} is {@code lastReaStep}
   * @param operations the action operations
   * @param ticketData the data that will be written
   * @param reaStep {@code true} if step will be written
   * @throws IllegalStateException if something is wrong with the modifications
   */
  void beforeWriteTicketData( OperationChangedTicket newTicket,
                              TicketSubOperations operations,
                              MutableTicketData ticketData,
                              boolean reaStep );

  /**
   * Specify a priority of this action extension. The smaller the number, the earlier in relation
   * to other extensions . If no action extension uses it, the default action extension is executed
   * first.
   *
   * @return number that determines the order in which is executed
   */
  default int getExecutionPriority()
  {
    // Returns 0 by default. Extensions with a smaller value run earlier, so a negative value runs
    // before all extensions that keep the default.
    return 0;
  }
}
