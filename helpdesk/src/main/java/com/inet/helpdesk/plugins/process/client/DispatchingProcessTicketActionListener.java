package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.util.Logging;
import com.inet.id.GUID;

import java.io.IOException;

/**
 * ActionListener fuer den Dispatcher: prueft beim Speichern, ob die Aufgabe im
 * gesetzten Prozess existiert, und setzt ggf. den Bearbeiter.
 */
public class DispatchingProcessTicketActionListener extends AbstractProcessTicketActionListener
{
    /**
     * Same instances as handed to the base class, kept here because the base fields are private.
     */
    private final TaskChangeErrorDialog errorDialog;

    private final ProcessDataHandler dataHandler;

    /**
     * Erzeugt eine DispatchingProcessTicketActionListener-Instanz
     * 
     * @param dataHandler DAO
     * @param ticketProvider Zugriff auf das aktuelle Ticket
     * @param configProvider Zugriff auf den Frame
     * @param errorDialog Fehlermeldung, wenn eine Aufgabe nicht gefunden wird
     * @param pluginManager Pluginzugriff
     */

    @Inject
    public DispatchingProcessTicketActionListener( ProcessDataHandler dataHandler, TicketViewModelProvider ticketProvider,
                                                   HelpdeskConfigurationProvider configProvider, TaskChangeErrorDialog errorDialog,
                                                   PluginManager pluginManager )
    {
        // The null confirm dialog disables the base Save branch, so here Save only checks the
        // task.
        super( dataHandler, null, errorDialog, ticketProvider, configProvider, pluginManager );
        this.dataHandler = dataHandler;
        this.errorDialog = errorDialog;

    }

    @Override
    public void vetoableValueChange( VetoableTicketActionEvent evt ) throws TicketVetoException
    {

        try
        {
            VetoableTicketActionEvent.ActionType at = evt.getActionType();
            TicketViewModel currentTicket = evt.getTicket();
            if( at == VetoableTicketActionEvent.ActionType.Save )
            {
                Object setProcess = currentTicket.getCurrentValue( "process.processfield" );
                // GUID values and processes stored in String form are checked.
                if( setProcess instanceof GUID || setProcess instanceof String )
                {
                    ProcessDataVO prozess = dataHandler.findById( ProcessUtils.convertToGUID( setProcess ) );
                    String taskName = (String)currentTicket.getCurrentValue( "process.taskfield" );
                    if( prozess != null && !checkTaskExists( prozess, currentTicket, taskName ) )
                    {
                        errorDialog.showError( "taskNotFound", taskName ); //$NON-NLS-1$
                    }
                }
            }
        }
        catch( IOException | InjectException e )
        {
            // The error is logged and the base class still handles the event.
            Logging.getStatic().error( e, "Prozess" ); //$NON-NLS-1$
        }
        // Runs after the task check, so HelpdeskAction and Reactivate are still handled by the
        // base class.
        super.vetoableValueChange( evt );
    }
}
