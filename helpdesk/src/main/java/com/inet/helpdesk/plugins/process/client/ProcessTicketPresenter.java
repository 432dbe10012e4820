package com.inet.helpdesk.plugins.process.client;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.TicketActionsHandler;
import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.core.TicketSelectionChangeListener;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.process.model.ActionVO;
import com.inet.helpdesk.plugin.process.model.LinkVO;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;
import com.inet.helpdesk.plugin.process.shared.Constants;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.util.Logging;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

import inet.HelpDeskClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The presenter for the ticketview. Reacts to changes in the ticket selection.
 */
public class ProcessTicketPresenter implements TicketSelectionChangeListener {

    /**
     * to show stacktrace in error messages
     */
    private final HelpDeskClient hdc;    
    
    private Msg msg;
    
    /**
     * The ticket actions of the ticket overview panel
     */
    protected final TicketActionsHandler handler;

    private final UserModelWithPermission sessionUser;

    private final ProcessDataHandler dataHandler;

    private final ClientLogger logger;

    /**
     * Creates a presenter that reacts to the selection changes of the ticket
     * view.
     * 
     * @param dataHandler the data provider
     * @param msg the translations to add messages like error strings to the view
     * @param handler to manage the ticketactions of the ticketview
     * @param sessionUser the session user
     * @param logger the client logger
     * @param hdc to get and parse the stacktrace
     */
    @Inject
    public ProcessTicketPresenter(ProcessDataHandler dataHandler, Msg msg, TicketActionsHandler handler,
            UserModelWithPermission sessionUser, ClientLogger logger, HelpDeskClient hdc) {
        this.dataHandler = dataHandler;
        this.handler = handler;
        this.sessionUser = sessionUser;
        this.msg = msg;
        this.logger = logger;
        this.hdc = hdc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ticketChanged(TicketSelectionChangeEvent evt) {
        TicketViewModel[] tickets = evt.getTickets();
        // An empty selection returns before any veto or command is applied.
        if (tickets.length == 0) {
            return;
        }
        
        //get all actions
        int count = handler.getActionCount();
        List<ActionModel> allActions = new ArrayList<>();
        for(int i=0; i<count; i++) {
            ActionModel action = handler.getActionAt(i);
            
            allActions.add(action);
        }
        
        // actions which should be hidden. Neglects requirements for the
        // protection of the ticket from changes!
        List<ActionModel> actionsToVeto = new ArrayList<>();

        // extra actions for all selected tickets which leads to the next
        // process step. Are only present if there are no tickets in different
        // tasks and processes.
        List<NextTaskCommand> actionsToAdd = new ArrayList<>();

        // value to check if all the tickets belong to the same process task
        boolean allTicketsAreInSameProcess = true;
        boolean allTicketsAreInSameTaskStep = true;

        Map<Integer, ProcessDataVO> idToProcess = new HashMap<>();

        Object tmpProcId = tickets[0].getCurrentValue("process.processfield");
        Object tmpTaskId = tickets[0].getCurrentValue("process.taskfield");
        // Each ticket's task value must be a String or null. Any other type aborts the whole
        // update, so no vetoes or commands are applied.
        if (!isValidTaskValue(tmpProcId, tmpTaskId)) {
            return;
        }
        GUID allTicketsProcessId = ProcessUtils.convertToGUID(tmpProcId);
        String allTicketsTaskId = (String) tmpTaskId;
        // Later tickets are compared against the first one. A missing process or task, or a
        // different process, clears both flags; the loop goes on to check every task value.
        for (int i = 1; i < tickets.length; i++) {
            TicketViewModel ticket = tickets[i];
            Object currentValue = ticket.getCurrentValue("process.processfield");
            GUID id = ProcessUtils.convertToGUID(currentValue);
            Object taskValue = ticket.getCurrentValue("process.taskfield");
            if (!isValidTaskValue(currentValue, taskValue)) {
                return;
            }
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
            // Only the task flag is cleared here. Same process with different tasks still counts
            // as the same process.
            if (!taskId.equals(allTicketsTaskId)) {
                allTicketsAreInSameTaskStep = false;
            }
        }

        // load the process of every selected ticket from the server
        try {
            // One batched server call covers all selected tickets, and the UI is locked until it
            // finishes. On failure the map stays partly or fully empty.
            LockPane.callAndWait(hdc, new AsyncWorker<Void, Void>() {
                @Override
                public Void call() throws Exception {
                    Map<Integer, String[]> processAndTaskForAllTickets = dataHandler.getProcessAndTaskForAllTickets(Arrays.stream(tickets).map(TicketViewModel::getTicketId).mapToInt(Integer::intValue).toArray());
                    for(TicketViewModel t : tickets) {
                        String[] processAndTask = processAndTaskForAllTickets.get(t.getTicketId());
                        if(processAndTask != null) {
                            // Element 0 is the ticket's process as JSON. Other elements are not
                            // read here.
                            ProcessDataVO process = new Json().fromJson(processAndTask[0], ProcessDataVO.class);
                            idToProcess.put(t.getTicketId(), process);
                        }
                    }
                    return null;
                }

                @Override
                public void onSuccess(Void unused) {
                }

                @Override
                public void onFailure(Throwable caught) {
                    HelpDeskClient.stacktraceOut(caught, "processPresenter", ProcessTicketPresenter.this.hdc);
                }
            });
        } catch (Exception e) {
            HelpDeskClient.stacktraceOut(e, "processPresenter", hdc);
        }
        
        for (TicketViewModel ticket : tickets) {

            boolean hadWriteAccess = checkForWriteAccess(ticket);
            
            if (hadWriteAccess) {
                
                for(ActionModel action : allActions) {
                    // Action -34 is added to the veto list once per writable ticket, so the list
                    // can hold it more than once.
                    if(action.getActionId() == -34) {
                        actionsToVeto.add(action);
                    }
                }
                
                GUID id = ProcessUtils.convertToGUID(ticket.getCurrentValue("process.processfield"));
                String taskId = (String) ticket.getCurrentValue("process.taskfield");
                if (id != null) {

                    // One ticket in a process disables quicktickets and workflows for the whole
                    // selection.
                    handler.disableQuicktickets();
                    handler.disableWorkflows();
                    
                    ProcessDataVO process = idToProcess.get(ticket.getTicketId());
                    if (process == null) {
                        Logging.getStatic().error("[Process] no process data for ticket: " + ticket.getTicketId(), "Prozess");
                        continue;
                    }

                    List<TaskVO> tasks = process.getTasks();
                    List<LinkVO> links = process.getLinks();

                    // The task is matched by exact name. A null task id never matches.
                    TaskVO task = getTask(tasks, taskId);

                    if (task == null) {
                        Logging.getStatic().error("[Process] unknown task: " + taskId, "Prozess");
                    } else {
                        List<ActionVO> allowedActions = task.getActions();
                        List<LinkVO> activeLinks = getLinksFrom(links, task.getName());
                        boolean closeAllowed = false;
                        for (ActionModel action : allActions) {
                            int actionId = action.getActionId();
                            if (!isAllowedAction(allowedActions, actionId)) {
                                if (actionId == -34) {
                                    closeAllowed = true;
                                } else  {
                                    // The veto list accumulates across tickets. An action survives
                                    // only if the task of every in-process ticket allows it.
                                    if (!actionsToVeto.contains(action)) {
                                        actionsToVeto.add(action);
                                    }
                                }
                            } 
                            // Next-step commands are offered only when every ticket shares process
                            // and task, so each link applies to all of them.
                            if (allTicketsAreInSameProcess && allTicketsAreInSameTaskStep) {
                                for (LinkVO link : activeLinks) {
                                    if (link.getActionId() == action.getActionId()) {
                                        String textSuffix = msg.getMsg("ContinueWithTaskStep", link.getToTask());
                                        NextTaskCommand command = new NextTaskCommand(action, link.getToTask(), action.getName() + " " + textSuffix);
                                        // Every ticket yields the same links, so this duplicate
                                        // check relies on NextTaskCommand equality.
                                        if(!actionsToAdd.contains(command)) {
                                            actionsToAdd.add(command);
                                        }
                                    }
                                }
                            }
                        }
                        handleTicketIsInProcess(ticket, closeAllowed);
                    }
                } else {
                    // This is called once per ticket without a process. The lookup runs through
                    // the data handler's cache.
                    if (isNoProcessesAvailable()) {
                        handleNoProcessesAvailable(ticket);
                    } else {
                        handleTicketNotInProcessButProcessesAvailable(ticket);
                    }
                }
            }
        }
        // Vetoes are applied once after all tickets are scanned, then the next-step commands are
        // added.
        handler.veto(actionsToVeto.toArray(new ActionModel[0]));
        for(NextTaskCommand command : actionsToAdd) {
            handler.add(command);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ticketConfigComplete(TicketSelectionChangeEvent evt) {

    }
    
    
    
    /**
     * Checks whether the session user may perform actions on the ticket.
     * The default implementation always allows it.
     * 
     * @param ticket the ticket
     * @return true if actions may be performed on the ticket
     */
    protected boolean checkForWriteAccess(TicketViewModel ticket) {
        // Subclasses may restrict this. A ticket returning false adds no vetoes and no commands.
        return true;
    }
    
    /**
     * A handling how the ticketview display can show that the ticket has
     * changes restrictions if the ticket has a process.
     * 
     * @param ticket the ticket
     * @param closeAllowed true if a close-action is possible
     */
    protected void handleTicketIsInProcess(TicketViewModel ticket, boolean closeAllowed) {
    
    }

    /**
     * A handling how the ticketview display can show that the change of the
     * process is possible if no process is set.
     * 
     * @param ticket the ticket
     */
    protected void handleTicketNotInProcessButProcessesAvailable(TicketViewModel ticket) {
    
    }
    
    /**
     * A handling how the ticketview display can show that no process is available
     * 
     * @param ticket the ticket
     */
    protected void handleNoProcessesAvailable(TicketViewModel ticket) {
    
    }

    private List<LinkVO> getLinksFrom(List<LinkVO> links, String taskName) {
        List<LinkVO> result = new ArrayList<LinkVO>();
        // A null task name yields no links.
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
        if (isAlwaysAllowed(actionId)) {
            return true;
        }
        for (ActionVO action : allowedActions) {
            // we have an id for the action models, but also one for the process
            // definition actions. Both are compared here.
            if (action.getId() == actionId) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param actionId the action in question
     * @return true if an action is possible always. Default method, override if
     *         neeeded.
     */
    protected boolean isAlwaysAllowed(int actionId) {
        // Subclasses may widen or narrow the set. These ids skip the task's action list.
        return Constants.ALWAYS_ALLOWED_ACTIONS.contains(actionId);
    }

    private TaskVO getTask(List<TaskVO> tasks, String taskId) {
        for (TaskVO task : tasks) {
            if (task.getName().equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Logs a task value that is neither a String nor null, together with the process value.
     * @return whether the task value is a String or null
     */
    private static boolean isValidTaskValue(Object procValue, Object taskValue) {
        if (taskValue != null && !(taskValue instanceof String)) {
            String procClassName = (procValue != null) ? procValue.getClass().getName() : "null";
            Logging.getStatic().error("[Process] invalid process/task values: " + procValue + "(" + procClassName + "), " + taskValue + "(" + taskValue.getClass().getName() + ")", "Prozess");
            return false;
        }
        return true;
    }

    /**
     * @return the sessionUser
     */
    protected UserModelWithPermission getSessionUser() {
        return sessionUser;
    }
    
    
    /**
     * @return {@code true} when there is no valid process available, 
     * {@code false} otherwise
     */
    protected boolean isNoProcessesAvailable() {
        try {
            DataObjectDescription[] idNamePairs = dataHandler.getIdNamePairs();
            for (DataObjectDescription idName : idNamePairs) {
                // Processes marked invalid (deleted) do not count as available.
                if (idName.isValid()) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Logging.getStatic().error(e, "Prozess");
            // A failed lookup counts as "no processes available".
            return true;
        }
    }
}
