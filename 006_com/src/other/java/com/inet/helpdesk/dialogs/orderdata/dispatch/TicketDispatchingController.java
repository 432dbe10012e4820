/*
 * Connects the dispatch dialog to the shared ticket-processing machinery. The constructor builds
 * one OrderProcessingOptions with dispatching rules for the session owner and registers the plugin
 * presenter, change and action listeners plus a deadline check on it. getStateCoordinator hands
 * that same instance out for the controller's lifetime, and finalDialogUpdate refreshes the
 * toolbar and then the dialog's data handler state.
 */
package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.dialogs.Dispatch;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.DeadlineChecker;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingVetoableActionListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingVetoableChangeListenerExtension;

import inet.HelpDeskClient;

/**
 * Controller for dispatching tickets.
 */
public class TicketDispatchingController extends AbstractTicketController {

  /**
   * Built once in the constructor and returned by getStateCoordinator, so every caller shares the
   * same coordinator and its listeners.
   */
  private final OrderProcessingOptions stateCordinator;

  private final Dispatch dispatcherDialog;

  /**
   * Session owner captured once at construction; both the rules object and this field keep that
   * user.
   */
  private final User executingUser;

  /**
   * Constructor or ticketcontroller
   *
   * @param instance current HelpdeskClient
   * @param dispatcherDialog current instance
   */
  public TicketDispatchingController(HelpDeskClient instance, Dispatch dispatcherDialog) {
    super(instance, dispatcherDialog);

    this.dispatcherDialog = dispatcherDialog;
    executingUser = instance.getSessionOwner();
    // The coordinator must exist before the registrations below, which all go through it.
    stateCordinator = new OrderProcessingOptions(instance, this, new TicketDispatchingRules(executingUser),
                                                 dispatcherDialog);
    stateCordinator.addSelectionChangeListeners(TicketDispatchingPresenterExtension.class);
    // The deadline check is registered on the coordinator as a vetoable data-change listener,
    // ahead of the extension-supplied change and action listeners.
    stateCordinator.addVetoableDataChangeListener(new DeadlineChecker(dispatcherDialog));
    stateCordinator.addVetoableChangeListenes(TicketDispatchingVetoableChangeListenerExtension.class);
    stateCordinator.addVetoableActionListeners(TicketDispatchingVetoableActionListenerExtension.class);
  }

  @Override
  public void finishreactivation(TicketProcessingModelImpl[] ticketsToReactivate) {
  }

  @Override
  public void resetDialog(TicketViewModel[] tickets) {
    if (tickets.length == 0) {
      return;
    }
  }

  @Override
  public OrderProcessingOptions getStateCoordinator() {
    return stateCordinator;
  }

  @Override
  public void finalDialogUpdate(TicketViewModel[] tickets) {
    updateToolbar(tickets);
    // The handler is taken from the dialog on each call rather than cached.
    DataEditHandler deh = dispatcherDialog.getInternDataHandler();
    deh.setComponentState(false, true);
  }

  @Override
  public void close() {
  }
}
