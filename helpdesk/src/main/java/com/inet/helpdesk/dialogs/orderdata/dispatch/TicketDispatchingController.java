/*
 * Controls the ticket dispatching dialog. The constructor builds one OrderProcessingOptions
 * coordinator that joins the client, this controller, a TicketDispatchingRules listener for the
 * session owner and the dialog, then registers a deadline check and the plugin extension listeners
 * on it. Several lifecycle callbacks do nothing; finalDialogUpdate refreshes the toolbar and sets
 * the component state of the dialog's data handler.
 */
package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.db.DataEditHandler;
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

/**
 * Controller of the ticket dispatching dialog.
 */
public class TicketDispatchingController extends AbstractTicketController
{
    /**
     * Created once in the constructor and handed out by getStateCoordinator.
     */
    private final OrderProcessingOptions stateCordinator;
    private final Dispatch dispatcherDialog;

    /**
     * @param instance
     *            the helpdesk client
     * @param dispatcherDialog
     *            the dispatching dialog
     */
    public TicketDispatchingController( HelpDeskClient instance, Dispatch dispatcherDialog )
    {
        super( instance, dispatcherDialog );
        this.dispatcherDialog = dispatcherDialog;

        // The session owner becomes the user for whom the dispatching rules are created.
        UserModelWithPermission executingUser = instance.getSessionOwner();

        // The coordinator must exist before the listener registrations below, which all go through
        // it.
        stateCordinator = new OrderProcessingOptions( //
                instance, //
                this, //
                new TicketDispatchingRules( executingUser ), //
                dispatcherDialog //
        );

        // plugin mechanism to allow changes in order dispatching dialog
        stateCordinator.addSelectionChangeListeners( TicketDispatchingPresenterExtension.class );
        // DeadlineChecker is registered as a vetoable data change listener, so it can reject a
        // data change in the dialog.
        stateCordinator.addVetoableDataChangeListener( new DeadlineChecker( dispatcherDialog ) );
        // Extensions are passed as classes; the coordinator registers the listeners behind them
        // for changes and for actions.
        stateCordinator.addVetoableChangeListenes( TicketDispatchingVetoableChangeListenerExtension.class );
        stateCordinator.addVetoableActionListeners( TicketDispatchingVetoableActionListenerExtension.class );
    }

    /** {@inheritDoc} */
    @Override
    public void close()
    {
        // nothing to do here
    }

    @Override
    public void finishreactivation( TicketProcessingModelImpl[] ticketsToReactivate )
    {
    }

    /** {@inheritDoc} */
    @Override
    public void resetDialog( TicketViewModel[] tickets )
    {
        if( tickets.length == 0 )
        {
            return;
        }
    }

    @Override
    public OrderProcessingOptions getStateCoordinator()
    {
        return stateCordinator;
    }

    @Override
    public void finalDialogUpdate( TicketViewModel[] tickets )
    {
        // The toolbar is updated from the given tickets before the data handler state is set.
        updateToolbar( tickets );
        // The data handler is fetched from the dialog on each call rather than kept in a field.
        DataEditHandler deh = dispatcherDialog.getInternDataHandler();
        deh.setComponentState( false, true );
    }
}
