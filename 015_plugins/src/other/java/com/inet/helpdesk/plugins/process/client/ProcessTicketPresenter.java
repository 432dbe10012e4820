/*
 * Decides which ticket actions the process model allows for the current ticket selection, and
 * which "continue with task step" commands to offer. On the calling thread it reads each selected
 * ticket's process and task field values and works out whether all tickets share one process and
 * one task step. A background thread then loads per-ticket process data through ProcessDataHandler
 * and passes the results to the Swing event thread. There, disallowed actions are vetoed and
 * NextTaskCommand entries are added through the TicketActionsHandler. The protected check and
 * handle methods are hooks for subclasses and do nothing here.
 */
package com.inet.helpdesk.plugins.process.client;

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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

public class ProcessTicketPresenter implements TicketSelectionChangeListener {
  private final HelpDeskClient hdc;
  private Msg msg;
  protected final TicketActionsHandler handler;
  private final UserModelWithPermission sessionUser;
  private final ProcessDataHandler dataHandler;
  private final ClientLogger logger;
  /**
   * True from the start of a selection change until the results of the latest selection have been
   * applied; reported by stillLoading().
   */
  private volatile boolean stillLoading = false;
  /**
   * Incremented at the start of each load; a finishing load clears stillLoading only if its
   * captured value still matches. Example: selection 1 takes generation 1 and selection 2 takes
   * generation 2; when thread 1 finishes it sees 2 != 1 and leaves the flag set.
   */
  private final AtomicInteger loadGeneration = new AtomicInteger();

  @Inject
  public ProcessTicketPresenter(ProcessDataHandler dataHandler, Msg msg, TicketActionsHandler handler, UserModelWithPermission sessionUser, ClientLogger logger, HelpDeskClient hdc) {
    this.dataHandler = dataHandler;
    this.handler =  handler;
    this.sessionUser = sessionUser;
    this.msg = msg;
    this.logger = logger;
    this.hdc = hdc;
  }

  @Override
  public void ticketChanged(TicketSelectionChangeEvent evt) {
    System.out.println("ticket changed");
    TicketViewModel[] tickets = evt.getTickets();
    // An empty selection starts no load and leaves stillLoading unchanged.
    if(tickets.length == 0) {
      return;
    }

    // The action list is captured here, before the thread starts, and read later on the event
    // thread.
    int count = handler.getActionCount();
    List<ActionModel> allActions = new ArrayList<>();
    for(int i = 0; i < count; i++) {
      ActionModel action = handler.getActionAt(i);
      allActions.add(action);
    }

    List<ActionModel> actionsToVeto = new ArrayList<>();
    List<NextTaskCommand> actionsToAdd = new ArrayList<>();
    boolean allTicketsAreInSameProcess = true;
    boolean allTicketsAreInSameTaskStep = true;

    Object tmpProcId = tickets[0].getCurrentValue("process.processfield");
    Object tmpTaskId = tickets[0].getCurrentValue("process.taskfield");

    // If the first ticket's task value is neither a String nor null, nothing is vetoed or added
    // for the whole selection.
    if(!isValidTaskValue(tmpProcId, tmpTaskId)) {
      return;
    }
    GUID allTicketsProcessId = ProcessUtils.convertToGUID(tmpProcId);
    String allTicketsTaskId = (String) tmpTaskId;

    // Ticket 0 is the reference, so comparison starts at 1. A missing process or task, or a
    // different process, clears both flags; the scan goes on to check every task value. A
    // different task clears only the step flag.
    for(int i = 1; i < tickets.length; i++) {
      TicketViewModel ticket = tickets[i];
      Object currentValue = ticket.getCurrentValue("process.processfield");
      GUID id = ProcessUtils.convertToGUID(currentValue);
      Object taskValue = ticket.getCurrentValue("process.taskfield");
      // One later ticket with a non-String task value likewise aborts the whole change before any
      // load starts.
      if(!isValidTaskValue(currentValue, taskValue)) {
        return;
      }
      String taskId = (String) taskValue;
      if(id == null || taskId == null) {
        allTicketsAreInSameProcess = false;
        allTicketsAreInSameTaskStep = false;
        continue;
      }
      if(!id.equals(allTicketsProcessId)) {
        allTicketsAreInSameProcess = false;
        allTicketsAreInSameTaskStep = false;
        continue;
      }
      else if(!taskId.equals(allTicketsTaskId)) {
        allTicketsAreInSameTaskStep = false;
      }
    }

    // Filled by the background thread before the event-thread runnable is posted; read only inside
    // that runnable.
    Map<Integer, ProcessDataVO> idToProcess = new HashMap<>();

    // Copies are needed because the flags were reassigned and lambdas may capture only effectively
    // final locals.
    boolean allSameProcess = allTicketsAreInSameProcess;
    boolean allSameStep = allTicketsAreInSameTaskStep;


    // The generation and flag are set before the thread starts, so stillLoading() is already true
    // when this method returns.
    int generation = loadGeneration.incrementAndGet();
    stillLoading = true;
    new Thread(() -> {
      try {
        // The result is keyed by ticket id, and element 0 of each array is parsed as process JSON.
        // Tickets missing from the map get no entry and later take the not-in-process path.
        Map<Integer, String[]> processAndTaskForAllTickets = dataHandler.getProcessAndTaskForAllTickets(Arrays.stream(tickets).map(TicketViewModel::getTicketId).mapToInt(i -> i).toArray());

        for(TicketViewModel t : tickets) {
          String[] processAndTask = processAndTaskForAllTickets.get(t.getTicketId());
          if(processAndTask != null) {
            ProcessDataVO process = new Json().fromJson(processAndTask[0], ProcessDataVO.class);
            idToProcess.put(t.getTicketId(), process);
          }
        }
        // With the default checkForWriteAccess, every ticket is checked.
        List<TicketViewModel> toCheck = Arrays.stream(tickets).filter(t -> checkForWriteAccess(t)).collect(Collectors.toList());
        SwingUtilities.invokeLater(() -> {
          for(TicketViewModel ticket : toCheck) {
            for(ActionModel action : allActions) {
              // Every action with id -34 goes on the veto list for each checked ticket, before
              // that ticket's process is examined.
              if(action.getActionId() == -34) {
                actionsToVeto.add(action);
              }
            }
            GUID id = ProcessUtils.convertToGUID(ticket.getCurrentValue("process.processfield"));
            String taskId = (String) ticket.getCurrentValue("process.taskfield");
            // A ticket with no process id or no loaded process data takes one of the no-process
            // hooks. Which one depends on whether any valid process description exists.
            if(id == null || idToProcess.get(ticket.getTicketId())== null) {
              if(isNoProcessesAvailable()) {
                handleNoProcessesAvailable(ticket);
              }
              else {
                handleTicketNotInProcessButProcessesAvailable(ticket);
              }
            }
            else {
              handler.disableQuicktickets();
              handler.disableWorkflows();

              ProcessDataVO process = idToProcess.get(ticket.getTicketId());
              List<TaskVO> tasks = process.getTasks();
              List<LinkVO> links = process.getLinks();
              TaskVO task = getTask(tasks, taskId);
              // An unknown task is logged and the ticket is skipped, so handleTicketIsInProcess is
              // not called for it.
              if(task == null) {
                Logging.getStatic().error("[Process] unknown task: " + taskId, "Prozess");
                continue;
              }
              List<ActionVO> allowedActions = task.getActions();
              List<LinkVO> activeLinks = getLinksFrom(links, task.getName());
              boolean closeAllowed = false;
              for(ActionModel action : allActions) {
                int actionId = action.getActionId();
                // An action the task does not list, and that is not always allowed, is vetoed,
                // except id -34. That id instead sets closeAllowed and skips link matching.
                if(!isAllowedAction(allowedActions, actionId)) {
                  if(actionId == -34) {
                    closeAllowed = true;
                    continue;
                  }
                  else {
                    if(!actionsToVeto.contains(action)) {
                      actionsToVeto.add(action);
                    }
                  }
                }
                // Step commands are offered only when every ticket shares one process and one
                // step. Each link leaving the current task whose action id matches yields a
                // command labelled with the action name plus the translated target step.
                if(allSameProcess && allSameStep) {
                  for(LinkVO link : activeLinks) {
                    if(link.getActionId() == action.getActionId()) {
                      String textSuffix = msg.getMsg("ContinueWithTaskStep", link.getToTask());
                      NextTaskCommand command = new NextTaskCommand(action, link.getToTask(), action.getName() + " " + textSuffix);
                      if(!actionsToAdd.contains(command)) {
                        actionsToAdd.add(command);
                      }
                    }
                  }
                }
              }
              handleTicketIsInProcess(ticket, closeAllowed);
            }
          }
          // Vetoes and additions are sent once, after all tickets are processed.
          handler.veto(actionsToVeto.toArray(new ActionModel[0]));
          for(NextTaskCommand command : actionsToAdd) {
            handler.add(command);
          }
        });
      }
      catch(IOException e) {
        // On a load failure the stack trace is reported and no vetoes are applied, but the finally
        // block still clears the flag.
        HelpDeskClient.stacktraceOut(e, "processPresenter", hdc);
      }
      finally {
        // Posted to the event thread so the flag clears after the result runnable queued before
        // it.
        SwingUtilities.invokeLater(() -> {
          if(loadGeneration.get() == generation) {
            stillLoading = false;
          }
        });
      }
    }).start();
  }

  @Override
  public void ticketConfigComplete(TicketSelectionChangeEvent evt) {
    //nothing to do here
  }

  protected boolean checkForWriteAccess(TicketViewModel ticket) {
    return true;
  }

  protected void handleNoProcessesAvailable(TicketViewModel ticket) {

  }

  protected void handleTicketIsInProcess(TicketViewModel ticket, boolean closeAllowed) {

  }

  protected void handleTicketNotInProcessButProcessesAvailable(TicketViewModel ticket) {

  }

  /**
   * Returns the links whose from-task equals the given name; a null name gives an empty list.
   */
  private List<LinkVO> getLinksFrom(List<LinkVO> links, String taskName) {
    List<LinkVO> result = new ArrayList<>();
    if(taskName != null) {
      for(LinkVO link : links) {
        if(taskName.equals(link.getFromTask())) {
          result.add(link);
        }
      }
    }
    return result;
  }

  /**
   * Always-allowed ids pass without looking at the task's own action list.
   */
  private boolean isAllowedAction(List<ActionVO> allowedActions, int actionId) {
    if(isAlwaysAllowed(actionId)) {
      return true;
    }
    for(ActionVO action : allowedActions) {
      if(action.getId() == actionId) {
        return true;
      }
    }
    return false;
  }

  protected boolean isAlwaysAllowed(int actionId) {
    return Constants.ALWAYS_ALLOWED_ACTIONS.contains(actionId);
  }

  /**
   * Returns the first task whose name equals the task id, or null when none matches.
   */
  private TaskVO getTask(List<TaskVO> tasks, String taskId) {
    for(TaskVO task : tasks) {
      if(task.getName().equals(taskId)) {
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
    if(taskValue != null && !(taskValue instanceof String)) {
      String procClassName = procValue != null ? procValue.getClass().getName() : "null";
      Logging.getStatic().error("[Process] invalid process/task values: " + procValue + "(" + procClassName + "), " + taskValue + "(" + taskValue.getClass().getName() + ")", "Prozess");
      return false;
    }
    return true;
  }

  protected UserModelWithPermission getSessionUser() {
    return sessionUser;
  }

  /**
   * Returns true when no description is valid, or when loading the descriptions fails (the failure
   * is logged).
   */
  protected boolean isNoProcessesAvailable() {
    try {
      for(DataObjectDescription idName : dataHandler.getIdNamePairs()) {
        if(idName.isValid()) {
          return false;
        }
      }
      return true;
    } catch(IOException e) {
      Logging.getStatic().error(e, "Prozess");
      return true;
    }
  }

  @Override
  public boolean stillLoading() {
    return stillLoading;
  }

}
