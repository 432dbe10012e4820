package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;

/**
 * ActionListener for the Processing Process of a ticket
 */
public class ProcessingProcessTicketActionListener extends AbstractProcessTicketActionListener {

    /**
     * new {@link ProcessingProcessTicketActionListener}.
     *
     * @param dataHandler the dataHandler
     * @param confirmDialog the confirmDialog
     * @param errorDialog the errorDialog
     * @param ticketProvider the ticketProvider
     * @param pluginManager the PluginManager
     * @param configProvider the configProvider
     */
    @Inject
    public ProcessingProcessTicketActionListener( ProcessDataHandler dataHandler,
                                                  ProcessChangeConfirmDialog confirmDialog,
                                                  TaskChangeErrorDialog errorDialog, TicketViewModelProvider ticketProvider,
                                                  PluginManager pluginManager, HelpdeskConfigurationProvider configProvider ) {
        // The superclass takes configProvider before pluginManager, the reverse of this
        // constructor's parameter order, so keep the arguments in this order.
        super( dataHandler, confirmDialog, errorDialog, ticketProvider, configProvider, pluginManager );
    }

    /**
     * {@inheritDoc}
     * <p>
     * When the process field has changed on save, the action box is reset.
     * </p>
     */
    @Override
    public void vetoableValueChange( VetoableTicketActionEvent evt ) throws TicketVetoException {
        // The superclass check runs first. If it vetoes by throwing TicketVetoException, the
        // action box is not reset.
        super.vetoableValueChange( evt );
        VetoableTicketActionEvent.ActionType actionType = evt.getActionType();
        TicketViewModel currentTicket = evt.getTicket();
        // Only a Save in which the process field itself changed resets the action box. Other
        // action types and unrelated field changes leave it as it is.
        if( actionType == VetoableTicketActionEvent.ActionType.Save && currentTicket.isChanged( "process.processfield" ) ) {
            currentTicket.resetActionBox();
        }

    }
}
