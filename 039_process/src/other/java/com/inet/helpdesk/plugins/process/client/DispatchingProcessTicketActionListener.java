/*
 * Variant of the process ticket listener that runs without a confirmation dialog and passes null
 * for it to the base class. On Save, it first checks the ticket's task against its process
 * whenever the process field holds an Integer, whether or not the process changed, and shows an
 * error if the task is missing. It then hands every event to the base listener. The base
 * listener's Save branch stays inactive because the dialog is null, but it still handles task
 * moves and reactivation.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.util.Logging;

import java.io.IOException;

/**
 * ProcessTicketActionListener ohne Bestätigungsdialog beim Prozesswechsel. Beim Speichern wird die gesetzte task
 * gegen den Prozess geprüft.
 */
public class DispatchingProcessTicketActionListener extends AbstractProcessTicketActionListener
{
    /**
     * These are separate copies of the constructor arguments, because the base class keeps its
     * fields private.
     */
    private final TaskChangeErrorDialog errorDialog;

    private final ProcessDataHandler dataHandler;

    /**
     * Konstruktor für DispatchingProcessTicketActionListener
     * @param dataHandler
     * @param ticketProvider
     * @param configProvider
     * @param errorDialog
     * @param pluginManager 
     */
    @Inject
    public DispatchingProcessTicketActionListener(ProcessDataHandler dataHandler, TicketViewModelProvider ticketProvider, HelpdeskConfigurationProvider configProvider, TaskChangeErrorDialog errorDialog, PluginManager pluginManager)
    {
        super(dataHandler, null, errorDialog, ticketProvider, configProvider, pluginManager);
        this.dataHandler = dataHandler;
        this.errorDialog = errorDialog;
    }

    @Override
    public void vetoableValueChange(VetoableTicketActionEvent evt) throws TicketVetoException
    {
        try
        {

            VetoableTicketActionEvent.ActionType actionType = evt.getActionType();

            TicketViewModel currentTicket = evt.getTicket();
            if (actionType == VetoableTicketActionEvent.ActionType.Save)
            {
                Object setProcess = currentTicket.getCurrentValue("process.processfield");
                // The instanceof test also rules out null, so a ticket without a process skips the
                // check.
                if (setProcess instanceof Integer)
                {
                    Integer prozessId = (Integer)setProcess;
                    ProcessDataVO prozess = dataHandler.findById(prozessId);
                    String taskName = (String)currentTicket.getCurrentValue("process.taskfield");
                    // checkTaskExists also writes the matching task and resource into the ticket,
                    // so these fields are updated before the base listener runs.
                    if (prozess != null && !checkTaskExists(prozess, currentTicket, taskName))
                    {
                        errorDialog.showError("taskNotFound", taskName);
                    }
                }
            }
        }
        catch (IOException | InjectException e)
        {
            // Failures are only logged, and the base listener is still called afterwards.
            Logging.getStatic().error(e, "Prozess");
        }
        super.vetoableValueChange(evt);
    }
}
