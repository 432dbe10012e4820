/*
 * Reacts to vetoable ticket actions by keeping the ticket's process, task and resource fields
 * consistent. On Save with a changed process, it checks the chosen task against the process and
 * shows the confirmation dialog. On a HelpdeskAction whose source is a NextTaskCommand, it moves
 * the ticket to that command's task. On Reactivate, it clears process and task and commits. The
 * Save and task-move paths both go through checkTaskExists, which writes the found task and its
 * resolved resource into the ticket; all other action types are ignored.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.VetoableTicketActionListener;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.CustomResourceProvider;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.extensionpoint.CustomResourceExtension;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.ResourceVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.util.Logging;

import java.awt.Window;
import java.io.IOException;
import java.util.List;

/**
 * Reagiert auf Ticketaktionen und pflegt dabei Prozess, Task und Ressource des Tickets.
 */
public abstract class AbstractProcessTicketActionListener implements VetoableTicketActionListener
{
    /**
     * Holds the ProcessDataHandler given to the constructor and is used only to look up processes
     * by id.
     */
    private DBAccessor dataHandler;

    /**
     * May be null, and the whole Save branch is then skipped; the dispatching subclass relies on
     * this.
     */
    private final ProcessChangeConfirmDialog confirmDialog;

    private final TicketViewModelProvider ticketProvider;

    private final PluginManager pluginManager;

    private final TaskChangeErrorDialog errorDialog;

    private final HelpdeskConfigurationProvider configProvider;

    /**
     * Konstruktor für AbstractProcessTicketActionListener
     * @param dataHandler
     * @param confirmDialog
     * @param errorDialog
     * @param ticketProvider
     * @param configProvider
     * @param pluginManager
     */
    @Inject
    public AbstractProcessTicketActionListener(ProcessDataHandler dataHandler, ProcessChangeConfirmDialog confirmDialog, TaskChangeErrorDialog errorDialog, TicketViewModelProvider ticketProvider, HelpdeskConfigurationProvider configProvider, PluginManager pluginManager)
    {
        this.confirmDialog = confirmDialog;
        this.dataHandler = dataHandler;
        this.errorDialog = errorDialog;
        this.ticketProvider = ticketProvider;
        this.configProvider = configProvider;
        this.pluginManager = pluginManager;
    }

    @Override
    public void vetoableValueChange(VetoableTicketActionEvent evt) throws TicketVetoException
    {
        VetoableTicketActionEvent.ActionType actionType = evt.getActionType();

        TicketViewModel currentTicket = evt.getTicket();

        Object source = evt.getSource();
        switch (actionType)
        {
            case Save:
                if (currentTicket.isChanged("process.processfield") && confirmDialog != null)
                {
                    try
                    {
                        Object setProcess = currentTicket.getCurrentValue("process.processfield");
                        Integer prozessId = (Integer)setProcess;
                        Window window = currentTicket.getParentWindow();
                        if (window == null)
                        {
                            window = configProvider.getFrame();
                        }
                        // A cleared process skips the task check: the dialog gets an empty name
                        // and the break leaves the switch at once.
                        if (prozessId == null)
                        {
                            confirmDialog.showProcessChangeDialogIfNeeded(window, "", false);
                            break;
                        }

                        // If no process exists for the id, the task check is skipped and the
                        // dialog receives an empty name.
                        ProcessDataVO prozess = dataHandler.findById(prozessId);
                        String taskName = (String)currentTicket.getCurrentValue("process.taskfield");
                        // A missing task only produces an error message; no veto is raised, so the
                        // save goes on.
                        if (prozess != null && !checkTaskExists(prozess, currentTicket, taskName))
                        {
                            errorDialog.showError("taskNotFound", taskName);
                        }

                        confirmDialog.showProcessChangeDialogIfNeeded(window, prozess == null ? "" : prozess.getName(), false);
                    }
                    catch (IOException | InjectException e)
                    {
                        // IO and injection failures are logged and the save proceeds; an
                        // IllegalStateException from checkTaskExists is not caught here and
                        // reaches the caller.
                        Logging.getStatic().error(e, "Prozess");
                    }
                }
                break;
            case HelpdeskAction:
                // Only NextTaskCommand sources move the task; other helpdesk actions pass through
                // unchanged.
                if (source instanceof NextTaskCommand)
                    changeCurrentTask((NextTaskCommand)source, currentTicket);
                break;
            case Reactivate:
                // The previous values are kept so they can be written back if the commit below
                // fails.
                Object originalValue = currentTicket.getCurrentValue("process.processfield");
                Object originalTask = currentTicket.getCurrentValue("process.taskfield");
                // Reactivation detaches the ticket from its process by setting id 0 and clearing
                // the task, then commits at once without a confirmation dialog.
                currentTicket.setCurrentValue("process.processfield", 0);
                currentTicket.setCurrentValue("process.taskfield", null);

                // If commit(false) returns false, both fields get their old values back; the
                // resource field is not touched on this path.
                if (!ticketProvider.commit(false))
                {
                    currentTicket.setCurrentValue("process.processfield", originalValue);
                    currentTicket.setCurrentValue("process.taskfield", originalTask);
                }
                break;
            default:
                break;
        }

    }

    /**
     * überprüft ob die angegebene task im prozess vorhanden ist und setzt in diesem fall task und ressource am ticket.
     * @param processVO
     * @param currentTicket
     * @param taskName
     * @return true, wenn die task im prozess vorhanden ist
     * @throws InjectException
     * @throws IOException
     */
    protected boolean checkTaskExists(ProcessDataVO processVO, TicketViewModel currentTicket, String taskName) throws InjectException,
            IOException
    {
        // Tasks are matched by exact name with equals, so a null taskName matches none, and the
        // method returns false without changing the ticket.
        List<TaskVO> tasks = processVO.getTasks();
        for (TaskVO task : tasks)
        {
            if (task.getName().equals(taskName))
            {
                // The task is written before the resource is resolved, so it stays set even when
                // no resource id is found.
                currentTicket.setCurrentValue("process.taskfield", taskName);
                ResourceVO resVO = task.getResource();
                // A task without a resource keeps the ticket's current resource.
                if (resVO == null)
                    return true;
                Integer resId;
                String sourcePluginID = resVO.getSourcePluginID();
                // A source plugin id means the resource id belongs to another plugin and must be
                // translated through that plugin's CustomResourceProvider; without one, the stored
                // id is used directly.
                if (sourcePluginID != null)
                {
                    // Each call searches the registered extensions and builds a fresh provider
                    // instance through the injecting factory; the first extension whose plugin id
                    // matches is used.
                    List<CustomResourceExtension> extensions = pluginManager.getExtensionsByPoint(CustomResourceExtension.class);
                    CustomResourceProvider processDB = null;
                    for (CustomResourceExtension ext : extensions)
                    {
                        if (sourcePluginID.equals(pluginManager.getPluginIDForExtension(ext)))
                        {
                            processDB = (CustomResourceProvider)pluginManager.createInjectingFactory().createAndInjectInstance(ext.getClassToInstanciate());
                            break;
                        }
                    }
                    // This exception is unchecked, so it passes the IOException and
                    // InjectException handlers of every caller.
                    if (processDB == null)
                        throw new IllegalStateException("ProcessDBExtension not found for plugin " + sourcePluginID);

                    // A null id from the provider leaves the resource unchanged while the task
                    // still counts as found.
                    resId = processDB.getResourceId(resVO.getId(), currentTicket);
                    if (resId == null)
                        return true;
                }
                else
                    resId = resVO.getId();

                currentTicket.setCurrentValue("tblAuftraege.ResID", resId);

                return true;
            }
        }
        // Reached only when no task has the given name; the ticket is left untouched.
        return false;
    }

    /**
     * ändert die aktuelle task auf die action
     * @param action die action die die task enthält
     * @param currentTicket das aktuelle ticket
     * @throws TicketVetoException
     */
    private void changeCurrentTask(NextTaskCommand action, TicketViewModel currentTicket) throws TicketVetoException
    {
        // A ticket without a process, or with a process id that finds no process, ignores the
        // command.
        Object process = currentTicket.getCurrentValue("process.processfield");
        if (process == null)
            return;
        String taskName = action.getToTaskName();
        try
        {
            ProcessDataVO processVO = dataHandler.findById((Integer)process);
            if (processVO == null)
                return;

            // An unknown task only shows the error dialog; the action itself is not vetoed.
            if (!checkTaskExists(processVO, currentTicket, taskName))
            {
                errorDialog.showError("taskNotFound", taskName);
            }
        }
        catch (IOException | InjectException e)
        {
            Logging.getStatic().error(e, "Prozess");
        }
    }
}
