package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.TicketActionsHandler;
import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.core.TicketSelectionChangeListener;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.LinkVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.shared.Constants;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.util.Logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapts the available ticket actions to the process and task step of the
 * selected tickets: actions not allowed in the current task step are vetoed
 * and commands for continuing with a following task step are added.
 */
public class ProcessTicketPresenter implements TicketSelectionChangeListener {
    private Msg msg;
    protected final TicketActionsHandler handler;
    private final UserModelWithPermission sessionUser;
    private final ProcessDataHandler dataHandler;
    private final ClientLogger logger;

    @Inject
    public ProcessTicketPresenter( ProcessDataHandler dataHandler,
                                   Msg msg,
                                   TicketActionsHandler handler,
                                   UserModelWithPermission sessionUser,
                                   ClientLogger logger )
    {
        super();
        this.dataHandler = dataHandler;
        this.handler = handler;
        this.sessionUser = sessionUser;
        this.msg = msg;
        this.logger = logger;
    }

    @Override
    public void ticketChanged(TicketSelectionChangeEvent evt) {

        TicketViewModel[] tickets = evt.getTickets();
        // An empty selection leaves the offered actions untouched: nothing is vetoed and no
        // command is added.
        if (tickets.length == 0) {
            return;
        }

        // collect all actions currently offered by the handler
        int count = this.handler.getActionCount();
        List<ActionModel> allActions = new ArrayList<ActionModel>();

        for (int i = 0; i < count; i++) {
            ActionModel action = handler.getActionAt(i);
            allActions.add(action);
        }

        final List<ActionModel> actionsToVeto = new ArrayList<ActionModel>();
        final List<NextTaskCommand> actionsToAdd = new ArrayList<NextTaskCommand>();

        boolean allTicketsAreInSameProcess = true;
        boolean allTicketsAreInSameTaskStep = true;

        // Only the first ticket's values are type-checked. If they are not a Number and a String
        // (or null), the error is logged and the whole event is ignored.
        Object tmpProcId = tickets[0].getCurrentValue("process.processfield");
        Object tmpTaskId = tickets[0].getCurrentValue("process.taskfield");
        if (!((tmpProcId == null || tmpProcId instanceof Number) && (tmpTaskId == null || tmpTaskId instanceof String))) {
            String procClassName = tmpProcId != null ? tmpProcId.getClass().getName() : "null";
            String taskClassName = tmpTaskId != null ? tmpTaskId.getClass().getName() : "null";
            Logging.getStatic().error("[Process] invalid process/task values: " + tmpProcId + "(" + procClassName + "), " + tmpTaskId + "(" + taskClassName + ")", "Prozess");
            return;
        }
        Number allTicketsProcessId = (Number)tmpProcId;
        String allTicketsTaskId = (String)tmpTaskId;
        // Ticket 0 is the reference, so the scan starts at 1. A null process or task, or a
        // different process, clears both flags; the scan goes on to check every value. A different
        // task only clears the task flag. Example: two tickets in process 5 with tasks "A" and "B"
        // give same process true and same step false, so no next-task command is offered.
        for (int i = 1; i < tickets.length; i++) {
            TicketViewModel ticket = tickets[i];

            Object procValue = ticket.getCurrentValue("process.processfield");
            Object taskValue = ticket.getCurrentValue("process.taskfield");
            if (!((procValue == null || procValue instanceof Number) && (taskValue == null || taskValue instanceof String))) {
                String procClassName = procValue != null ? procValue.getClass().getName() : "null";
                String taskClassName = taskValue != null ? taskValue.getClass().getName() : "null";
                Logging.getStatic().error("[Process] invalid process/task values: " + procValue + "(" + procClassName + "), " + taskValue + "(" + taskClassName + ")", "Prozess");
                return;
            }
            Number id = (Number) procValue;
            String taskId = (String) taskValue;

            if (id == null || taskId == null) {
                allTicketsAreInSameProcess = false;
                allTicketsAreInSameTaskStep = false;
                continue;
            }

            if (!id.equals(allTicketsProcessId)) {
                allTicketsAreInSameProcess = false;
                allTicketsAreInSameTaskStep = false;
                continue;
            }
            if (!taskId.equals(allTicketsTaskId)) {
                allTicketsAreInSameTaskStep = false;
            }
        }

        // All tickets feed the same veto and command lists. An action is vetoed if the step of any
        // writable ticket disallows it.
        for (TicketViewModel ticket : tickets) {

            boolean hadWriteAccess = checkForWriteAccess(ticket);

            if (hadWriteAccess) {
                Number id = (Number) ticket.getCurrentValue("process.processfield");
                String taskId = (String)ticket.getCurrentValue("process.taskfield");

                // Process ids of zero or below count as not in a process. Such tickets only reach
                // the hooks and add no vetoes.
                if (id == null || id.intValue() <= 0 || taskId == null) {
                    if (isNoProcessesAvailable()) {
                        handleNoProcessesAvailable(ticket);
                    } else {
                        handleTicketNotInProcessButProcessesAvailable(ticket);
                    }
                    continue;
                }

                // tickets in a process offer no quick tickets and no workflows
                this.handler.disableQuicktickets();
                this.handler.disableWorkflows();

                final ProcessDataVO process;

                try {
                    process = dataHandler.findById(id.intValue());
                    // An unknown process still reaches handleTicketIsInProcess but vetoes nothing.
                    // An IOException skips the ticket without calling any hook.
                    if (process == null) {
                        Logging.getStatic().error("[Process] unknown process: " + id, "Prozess");
                        handleTicketIsInProcess(ticket);
                        continue;
                    }
                } catch (IOException e) {
                    this.logger.error(e, this.getClass().getSimpleName());
                    continue;
                }
                final List<TaskVO> tasks = process.getTasks();
                final List<LinkVO> links = process.getLinks();
                TaskVO task = getTask(tasks, taskId);
                // A task name that the process does not contain skips the ticket: no vetoes and no
                // handleTicketIsInProcess.
                if (task == null) {
                    Logging.getStatic().error("[Process] unknown task: " + taskId, "Prozess");
                    continue;
                }

                final List<ActionVO> allowedActions = task.getActions();
                final List<LinkVO> activeLinks = this.getLinksFrom(links, task.getName());

                // veto all actions that the current task step does not allow
                for (ActionModel action : allActions) {

                    int actionId = action.getActionId();
                    if (!isAllowedAction(allowedActions, actionId)) {
                        // Several tickets may veto the same action, but it is listed only once.
                        if (!actionsToVeto.contains(action)) {
                            actionsToVeto.add(action);
                        }
                    }

                    // offer a command for each link leaving the current task step with this action
                    if (allTicketsAreInSameProcess && allTicketsAreInSameTaskStep) {
                        for (LinkVO link : activeLinks) {
                            if (link.getActionId() == action.getActionId()) {
                                String textSuffix = msg.getMsg("ContinueWithTaskStep", link.getToTask());
                                NextTaskCommand command = new NextTaskCommand(action, link.getToTask(), action.getName() + " " + textSuffix);
                                // Without this check, each ticket in the same step would add the
                                // same link's command again. contains relies on NextTaskCommand
                                // equality.
                                if (!actionsToAdd.contains(command)) {
                                    actionsToAdd.add(command);
                                }
                            }
                        }
                    }
                }

                handleTicketIsInProcess(ticket);
            }
        }

        // all actions the user is not allowed to do are vetoed.
        handler.veto(actionsToVeto.toArray(new ActionModel[0]));

        for (NextTaskCommand action : actionsToAdd) {
            handler.add(action);
        }
    }

    /**
     * @see com.inet.helpdesk.core.TicketSelectionChangeListener#ticketConfigComplete(com.inet.helpdesk.core.TicketSelectionChangeEvent)
     */
    @Override
    public void ticketConfigComplete(TicketSelectionChangeEvent evt) {
    }

    /**
     * @param ticket
     *            TicketViewModel
     * @return true if there is a write access to the Ticket
     */
    protected boolean checkForWriteAccess(TicketViewModel ticket) {
        // By default every ticket counts as writable. A ticket for which this returns false
        // neither vetoes actions nor reaches any hook.
        return true;
    }

    /**
     * @param ticket
     *            TicketViewModel
     */
    protected void handleNoProcessesAvailable(TicketViewModel ticket) {
        // nothing to do
    }

    /**
     * @param ticket
     *            TicketViewModel
     */
    protected void handleTicketIsInProcess(TicketViewModel ticket) {
        // nothing to do
    }

    /**
     * @param ticket
     *            TicketViewModel
     */
    protected void handleTicketNotInProcessButProcessesAvailable(TicketViewModel ticket) {
        // nothing to do
    }

    /**
     * Returns the links whose fromTask equals the task name. A null name gives an empty list, so
     * no commands are offered.
     */
    private List<LinkVO> getLinksFrom(List<LinkVO> links, String taskName) {
        final List<LinkVO> result = new ArrayList<LinkVO>();

        if (taskName != null) {
            for (LinkVO link : links) {
                if (taskName.equals(link.getFromTask())) {
                    result.add(link);
                }
            }
        }

        return result;

    }

    private boolean isAllowedAction(List<ActionVO> allowedActions, int actionId) {
        // some actions are always allowed.
        if (this.isAlwaysAllowed(actionId)) {
            return true;
        }

        // For the rest we rely on the configuration.
        for (ActionVO action : allowedActions) {
            if (action.getId() == actionId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets whether this action is always allowed.
     *
     * @param actionID
     *            the action
     * @return true if this action is allowed all the time
     */
    protected boolean isAlwaysAllowed(int actionID) {
        return Constants.ALWAYS_ALLOWED_ACTIONS.contains(Integer.valueOf(actionID));
    }

    /**
     * The task field holds a task name, so tasks are matched by name. Returns null when none
     * matches.
     */
    private TaskVO getTask(List<TaskVO> tasks, String taskId) {

        for (TaskVO task : tasks) {
            if (task.getName().equals(taskId)) {
                return task;
            }
        }

        return null;
    }

    /**
     * @return the sessionUser
     */
    protected UserModelWithPermission getSessionUser() {
        return sessionUser;
    }

    /**
     * Gets whether there are no process available
     *
     * @return true if no ticket can be added to process
     */
    protected boolean isNoProcessesAvailable() {
        // An empty list, a list of only invalid entries, or an IOException all count as no
        // processes available.
        try {
            DataObjectDescription[] idNamePairs = this.dataHandler.getIdNamePairs();
            for (DataObjectDescription idName : idNamePairs) {
                if (idName.isValid()) {
                    return false;
                }
            }
        } catch (IOException e) {
            Logging.getStatic().error(e, "Prozess");
        }
        return true;
    }
}
