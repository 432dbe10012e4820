/*
 * Controls the single-ticket processing dialog. The constructor builds an OrderProcessingOptions
 * coordinator around a TicketProcessingRules for the session owner, then registers the presenter,
 * deadline, change-veto and action-veto listeners with it. resetDialog reads the actions the
 * coordinator still offers and derives the ticket's access flags from them before passing the
 * actions to the dialog. close removes the coordinator's listeners.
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

import inet.HelpDeskClient;

public class TicketProcessingController extends AbstractTicketController
{
    private final HelpDeskClient instance;
    /**
     * Coordinator that holds the available actions and notifies the registered listeners; shared
     * with the superclass through getStateCoordinator.
     */
    private final OrderProcessingOptions stateCordinator;
    private final Auftragsbearbeitung processingDialog;
    private final UserModelWithPermission executingUser;

    public TicketProcessingController( HelpDeskClient instance, Auftragsbearbeitung processingDialog )
    {
        super(instance, processingDialog);
        this.instance = instance;
        this.processingDialog = processingDialog;
        executingUser = instance.getSessionOwner();
        // The rules get the same session owner, so the actions it vetoes follow that user's
        // permissions and resource membership.
        stateCordinator = new OrderProcessingOptions(instance, this, new TicketProcessingRules( executingUser ), processingDialog);
        stateCordinator.addSelectionChangeListeners( TicketProcessingPresenterExtension.class );
        // A DeadlineChecker bound to this dialog is added as a vetoable data change listener.
        stateCordinator.addVetoableDataChangeListener( new DeadlineChecker(processingDialog) );
        stateCordinator.addVetoableChangeListenes( TicketProcessingVetoableChangeListenerExtension.class );
        stateCordinator.addVetoableActionListeners( TicketProcessingVetoableActionListenerExtension.class );
    }

    /**
     * @param tickets only a single ticket is handled in this view
     */
    public void resetDialog(TicketViewModel[] tickets){
        // Any other ticket count leaves the dialog unchanged.
        if( tickets.length == 1 ){
            ActionModel[] ahmActions = stateCordinator.getAvailableActions();
            TicketStateData stateData = ((TicketProcessingAdapter)tickets[0]).getTicketAccessState();
            for (ActionModel ahmAction : ahmActions) {
                ActionModel hdAct = ahmAction;
                // Actions with ids 5, -12, -14, -9, -11 and 6 never affect the access flags.
                if (5 != hdAct.getActionId() && -12 != hdAct.getActionId() && -14 != hdAct.getActionId() &&
                        -9 != hdAct.getActionId() && -11 != hdAct.getActionId() && 6 != hdAct.getActionId())
                {
                    // The resulting status is read for every action that passes the id filter, so
                    // even actions -10, -15 and -2 also go through the status checks below.
                    int status = hdAct.getResultingStatus().getStatusId();
                    if (hdAct.getActionId() == -10) { //Besitzerwechsel
                        stateData.setOwnerChangeable(true);
                        stateData.setWriteAccess(true);
                    } else if (hdAct.getActionId() == -15) { // ITIL data
                        stateData.setItilChangeable(true);
                        stateData.setWriteAccess(true);
                    } else if (hdAct.getActionId() == -2) {
                        stateData.setReactivatable(true);
                        stateData.setWriteAccess(true);
                    }
                    // Each kept action whose resulting status is 100 or more grants write access.
                    // A status of 350 also sets finishable, 400 sets deletable, and -100 grants
                    // write access only when the action is not internal.
                    if (status == 400) {
                        stateData.setDeletable( true );
                        stateData.setWriteAccess( true );
                    }
                    else if (status >= 300) {
                        stateData.setFinishable( true );
                        stateData.setWriteAccess( true );
                    }
                    else if ((status >= 100 && status < 300) || (status == -100 && !hdAct.isIntern())) {
                        stateData.setWriteAccess( true );
                    }
                }
            }
            if (stateData.hasWriteAccess()) {
                // Text editability is asked of the client only when some action granted write
                // access, using the ticket's current status and resource ids.
                stateData.setTextChangeable( instance.isTextEditable(tickets[0].getStatus().getStatusId(),tickets[0].getResource().getResourceId()) );
            }
            // The full action array goes to the dialog, including actions skipped above.
            processingDialog.finishSteps( ahmActions );
        }
    }
    /** not needed here */
    @Override
    public void finishreactivation(TicketProcessingModelImpl[] tickets){ }
    @Override
    public OrderProcessingOptions getStateCoordinator()
    {
        return stateCordinator;
    }
    @Override
    public void finalDialogUpdate(TicketViewModel[] tickets) {
        // The toolbar is refreshed from the superclass logic.
        super.updateToolbar(tickets);
    }
    public void close(){
        // Should be called when the dialog closes so the coordinator stops notifying this dialog's
        // listeners.
        stateCordinator.removeListeners();
    }
}
