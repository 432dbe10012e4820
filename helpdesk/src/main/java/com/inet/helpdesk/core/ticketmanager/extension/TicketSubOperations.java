package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;

import java.util.List;

import javax.annotation.Nullable;

/**
 * As part of a {@link TicketActionExtension extended ticket action}, it should be possible to execute sub-actions,
 * reopen tickets, etc. To avoid boilerplate code and checks in the plugins implementing the extensions,
 * it is better to provide an unified interface to avoid forgetting parts.
 *
 * This interface provides methods which are needed to construct a full ticket action extension.
 * <p>
 * !!! Be careful when using this methods! They are here for extension purposes and they have
 * consequences to ticket data. They must be DB_CHANGE annotated, if they have side effects which
 * extensions not working with them directly must know.
 */
public interface TicketSubOperations
{
  /**
   * Some extension may want to know how a ticket looked like at a previous step. This method
   * returns the steps of a ticket.
   *
   * @param ticketId the id of the ticket
   * @param bundleStepsFilter the filter for the steps, must not be {@code null}
   * @return a list of ReaSteps linked with the {@code ticketId}, filtered according to {@code bundleStepsFilter}
   */
  List<ReaStepVO> getReaStepsForTicket( int ticketId, BundleStepsFilter bundleStepsFilter );

  /**
   * Performs an sub action on a ticket.
   * {@link ExtensionArguments#EXTARG_DONT_CHECK_MANDATORIES mandatory} should be specified to true
   * if mandatory checks should be skipped.
   * {@link ExtensionArguments#EXTARG_DONT_CHECK_ALLOWED allowed} should be specified to true if
   * allowed checks should be skipped.
   * 
   * @param changedTicket the ticket to modify
   * @param newRea the step data for the new step
   * @param newReaText the step text for the new step
   * @param subAction the subAction to perform
   * @param arguments The parameter which should be used
   * @return a ReaStep to apply the methode on servers side
   * @throws IllegalStateException if the operation won't get applied to the ticket because of
   *           illegal scenarios.
   * @throws ExtensionException if the action fails for an expected reason.
   * @throws InvalidActionError if the action is invalid
   * @throws RequiredFieldsException if the action was performed without a required field
   */
  OperationNewReaStep applyAction( OperationChangedTicket changedTicket,
                                   MutableReaStepData newRea,
                                   ReaStepTextVO newReaText,
                                   ActionVO subAction,
                                   @Nullable ExtensionArguments arguments );

  /**
   * Performs a sub action on a ticket
   *
   * @param changedTicket the ticket to modify
   * @param newRea the step data for the new step
   * @param reaStepText the step text for the new step
   * @param subAction the subAction to perform
   * @param arguments The parameter which should be used
   * @param dontCheckAllowed if true than don't check allowed
   * @throws IllegalStateException if the operation won't get applied to the ticket because of
   *           illegal scenarios.
   * @throws ExtensionException if the action fails for an expected reason.
   * @throws InvalidActionError if the action is invalid
   * @throws RequiredFieldsException if the action was performed without a required field
   */
  void applyActionWithChecks( OperationChangedTicket changedTicket,
                              MutableReaStepData newRea,
                              ReaStepTextVO reaStepText,
                              ActionVO subAction,
                              ExtensionArguments arguments,
                              boolean dontCheckAllowed );

  /**
   * Performs a sub action on a ticket. Use {@link ActionVO#EDITREASTEPTEXT} with
   * {@link ExtensionArguments#EXTARG_CHANGED_REA_STEP} as argument.
   *
   * @param changedTicket the ticket to modify
   * @param arguments The parameter with ExtensionArguments.EXTARG_CHANGED_REA_STEP to determine
   *          which step to modify.
   * @throws IllegalStateException if the operation won't get applied to the ticket because of
   *           illegal scenarios.
   * @throws ExtensionException if the action fails for an expected reason.
   * @throws InvalidActionError if the action is invalid
   * @throws RequiredFieldsException if the action was performed without a required field
   */
  void applyActionEditReaStepText( OperationChangedTicket changedTicket, ExtensionArguments arguments );

  /**
   * set deadline exeeded flag and set last changed and index
   * 
   * @param ticketID the ticket id to modify
   * @param isDeadlineExceeded flag to set
   */
  void updateDeadlineExFlagInDatabase( int ticketID, boolean isDeadlineExceeded );

  /**
   * set the Index with TICKET_FIELD_DEADLINE_ERROR for a ticket
   * 
   * @param ticketID the ticket id to index
   */
  void indexTicketTagDeadlineFailed( int ticketID );

  /**
   * Update the ticket data. The current values will be validated by calling
   * {@link ValidationExtension). The old data get compared to the new data and possible changes add a
   * new reaSteps.
   *
   * @param newTicket the {@link OperationChangedTicket}
   * @param newData new ticket data as {@link TicketType} type as map
   * @param writeToDB whether the data should be written
   * @throws IllegalStateException if the update is invalid based on the old and new data.
   */
  void updateTicketDataWithChecks( OperationChangedTicket newTicket,
                                   MutableTicketData newData,
                                   boolean writeToDB );

  /**
   * @see #updateTicketDataWithChecks(OperationChangedTicket, MutableTicketData, boolean)
   */
  default void updateTicketDataWithChecks( OperationChangedTicket newTicket, MutableTicketData newData )
  {
    // This overload always passes true for writeToDB. Callers that only want to change the
    // operation without writing must call the three-argument form with false. Validation
    // extensions run in both cases, and an invalid update throws IllegalStateException.
    updateTicketDataWithChecks( newTicket, newData, true );
  }

  /**
   * Update the ticket data. The current values won't be validated by calling {@link ValidationExtension)
   * {@link InManual} {@link OutAuto}. The old data get compared to the new data and possible changes
   * add a new reaSteps.
   *
   * @param newTicket the {@link OperationChangedTicket}
   * @param newData the ticket data as {@link TicketType} type as map
   * @param writeToDB whether the data should be written
   */
  void updateTicketData( OperationChangedTicket newTicket,
                         MutableTicketData newData,
                         boolean writeToDB );

  /**
   * @see #updateTicketData(OperationChangedTicket, MutableTicketData, boolean)
   */
  default void updateTicketData( OperationChangedTicket newTicket, MutableTicketData newData )
  {
    // This overload always passes true for writeToDB and, unlike updateTicketDataWithChecks, skips
    // validation. Use it only when the data needs no checks. The old and new data are still
    // compared, so changes still produce steps.
    updateTicketData( newTicket, newData, true );
  }

  /**
   * Create a new ticket. {@link CreateTicketExtension extensions} are called, but an optimized scenario possible!
   * So make sure that this method is only needed if the careful {@link #applyAction action} context method
   * does not work.
   * 
   * @param newMutableTicketData the preset ticketVO data. ticketData must not be {@code null}
   * @param reaStepText the step text for the ticket creation
   * @param arguments the arguments to use
   * @param context the context for the operation
   * @return a operation which can be extended and applied
   * @throws IllegalStateException if the operation won't get applied to the ticket
   */
  OperationChangedTicket createTicket( MutableTicketData newMutableTicketData,
                                       ReaStepTextVO reaStepText,
                                       @Nullable ExtensionArguments arguments,
                                       TicketOperationModel context );
}
