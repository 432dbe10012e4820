/*
 * Sets up the dispatch dialog's controller. The constructor builds one OrderProcessingOptions
 * coordinator around TicketDispatchingRules for the session owner. It then registers the presenter
 * extensions as selection listeners, a DeadlineChecker as vetoable data listener, and the change
 * and action veto extensions, all before the dialog can ask for the coordinator. Once tickets are
 * shown, finalDialogUpdate refreshes the toolbar and sets the data editor's state from the
 * tickets' allowed process actions.
 */
package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Dispatch;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.DeadlineChecker;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingVetoableActionListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingVetoableChangeListenerExtension;

import inet.HelpDeskClient;

import java.util.Arrays;

/**
 * Controller for dispatch dialog.
 *
 */
public class TicketDispatchingController extends AbstractTicketController {

  private final Dispatch dispatcherDialog;

  /**
   * Built once in the constructor and returned unchanged by getStateCoordinator, so the dialog and
   * every registered listener share one coordinator.
   */
  private final OrderProcessingOptions stateCordinator;

  /**
   * Create a new Controller for given {@link Dispatch} instance.
   *
   * @param instance the server hook
   * @param dispatcherDialog the events emitting view
   */
  public TicketDispatchingController(HelpDeskClient instance, Dispatch dispatcherDialog) {
    super(instance, dispatcherDialog);
    this.dispatcherDialog = dispatcherDialog;
    UserModelWithPermission executingUser = instance.getSessionOwner();

    stateCordinator =
        new OrderProcessingOptions(instance, this, new TicketDispatchingRules(executingUser), dispatcherDialog);
    stateCordinator.addSelectionChangeListeners(TicketDispatchingPresenterExtension.class);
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
  public void close() {
  }

  @Override
  public void finalDialogUpdate(TicketViewModel[] tickets) {
    updateToolbar(tickets);
    DataEditHandler deh = dispatcherDialog.getInternDataHandler();
    // The second argument is true only when no ticket has any process-allowed action; for an empty
    // array anyMatch yields false, so it is true.
    deh.setComponentState(false, !Arrays.asList(tickets).stream().anyMatch(m -> m.getProcessAllowedActions().size() > 0));
    // The process field is made read-only whenever the dialog defines it; if the dialog has no
    // such field, this step is skipped.
    DbFieldValues fieldByCustomId = deh.getFieldByCustomId("process.processfield");
    if (fieldByCustomId != null) {
      fieldByCustomId.setEditable(false);
    }

  }

}
