/*
 * Drives the processing dialog for one ticket. The constructor builds an OrderProcessingOptions
 * coordinator with rules for the session owner, then registers the presenter extensions, a
 * DeadlineChecker and the vetoable change and action extensions on it. On reset, resetDialog walks
 * the actions the coordinator currently allows and turns each action's id and resulting status
 * into flags on the ticket's access-state data. It then passes the same action list to the dialog.
 * The coordinator lives as long as this controller, and close() removes its listeners.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.DeadlineChecker;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingVetoableActionListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingVetoableChangeListenerExtension;
import com.inet.helpdesk.plugins.process.client.NextTaskCommand;
import com.inet.helpdesk.shared.model.Status;

import inet.HelpDeskClient;

/**
 * This one manages the components of the OrderProcessing Dialog
 */
public class TicketProcessingController extends AbstractTicketController {

    private final HelpDeskClient instance;
    private final OrderProcessingOptions stateCordinator;
    private final Auftragsbearbeitung processingDialog;
    /**
     * Read once from the session owner in the constructor; the processing rules are built from
     * this same user.
     */
    private final UserModelWithPermission executingUser;


    public TicketProcessingController(HelpDeskClient instance, Auftragsbearbeitung processingDialog) {
        super(instance, processingDialog);
        this.instance = instance;
        this.processingDialog = processingDialog;
        executingUser = instance.getSessionOwner();
        stateCordinator = new OrderProcessingOptions(instance, this, new TicketProcessingRules(executingUser), processingDialog);
        stateCordinator.addSelectionChangeListeners(TicketProcessingPresenterExtension.class); // PresenterExtensions
        stateCordinator.addVetoableDataChangeListener(new DeadlineChecker(processingDialog));
        stateCordinator.addVetoableChangeListenes(TicketProcessingVetoableChangeListenerExtension.class); // VetoableChangeListenerExtension
        stateCordinator.addVetoableActionListeners(TicketProcessingVetoableActionListenerExtension.class); // VetoableActionListenerExtension
    }

    @Override
    public void resetDialog(TicketViewModel[] tickets) {
        // Only a selection of exactly one ticket is handled; for zero or several tickets the
        // method does nothing at all.
        if(tickets.length == 1) {
            ActionModel[] allAllowedActions = stateCordinator.getAvailableActions();

            // The cast requires the ticket to be a TicketProcessingAdapter; any other
            // TicketViewModel throws ClassCastException here.
            TicketStateData stateData = ((TicketProcessingAdapter) tickets[0]).getTicketAccessState();

            for (ActionModel allAllowedAction : allAllowedActions) {
                ActionModel hdAct = allAllowedAction;

                // These six ids are skipped before getResultingStatus is read, so they never set
                // any flag.
                if(5 == hdAct.getActionId() || -12 == hdAct.getActionId() || -14 == hdAct.getActionId() ||
                        -9 == hdAct.getActionId() || -11 == hdAct.getActionId() || 6 == hdAct.getActionId()) {
                    // these actions do not affect the access state
                    continue;
                }

                int status = hdAct.getResultingStatus().getStatusId(); //the status that the ticket would get after action complete

                // The id checks and the status checks below are independent. An action with id -10
                // whose resulting status is 300 sets owner-changeable, finishable and write access
                // together.
                if(hdAct.getActionId() == -10) {
                    stateData.setOwnerChangeable(true);
                    stateData.setWriteAccess(true);
                } else if(hdAct.getActionId() == -15) {
                    stateData.setItilChangeable(true);
                    stateData.setWriteAccess(true);
                } else if(hdAct.getActionId() == -2) {
                    stateData.setReactivatable(true);
                    stateData.setWriteAccess(true);
                }

                // The deleted-status test comes first, so a deleted status never reaches the
                // numeric ranges, even if its id would be 300 or more.
                if(Status.isDeletedStatus(status)) {
                    stateData.setDeletable(true);
                    stateData.setWriteAccess(true);
                } else if(status >= 300) {
                    if((!(hdAct instanceof NextTaskCommand))) {
                        stateData.setFinishable(true);
                    }
                    stateData.setWriteAccess(true);

                } else if((status >= 100 && status < 300) || (status == -100 && !hdAct.isIntern() && hdAct.isActionExecutableInBearbeitung())) {

                    // Statuses 100 to 299, or -100 when the action is non-internal and executable
                    // during processing, grant write access only. This loop sets flags to true
                    // only and never back to false.
                    stateData.setWriteAccess(true);


                }
            }

            if (stateData.hasWriteAccess()) {
                // Computed only when some action granted write access. It uses the ticket's
                // current status, not an action's resulting status, together with its resource.
                stateData.setTextChangeable(instance.isTextEditable(tickets[0].getStatus().getStatusId(), tickets[0].getResource().getResourceId()));
            }


            // The dialog receives the full action list, including the ids the loop skipped.
            processingDialog.finishSteps(allAllowedActions);
        }



    }

    /**
     * Does nothing for this dialog.
     */
    @Override
    public void finishreactivation(TicketProcessingModelImpl[] ticketsToReactivate) {
    }

    @Override
    public OrderProcessingOptions getStateCoordinator() {
        return stateCordinator;
    }

    @Override
    public void finalDialogUpdate(TicketViewModel[] tickets) {
        // Delegates to the toolbar update inherited from AbstractTicketController.
        updateToolbar(tickets);
    }

    @Override
    public void close() {
        stateCordinator.removeListeners();
    }

}
