/*
 * Runs a task-planner task when a ticket's process starts, ends, or reaches a configured activity.
 * activate records the task owner and the action and registers this trigger with
 * ProcessStartedTriggerFactory; deactivate clears the action and unregisters it. For each ticket
 * action, checkForProcessChange picks a matching mode from activityId and returns an extension or
 * null. triggerExtensionFor first checks the owner's access to the ticket. It then returns an
 * extension that adds an after-write step, which starts a one-shot timer to fill placeholder
 * values and run the action.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.processstarted;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

public class ProcessStartedTrigger implements Trigger {

  /**
   * Delay in milliseconds between the ticket write and running the action on a separate timer
   * thread.
   */
  public static int ACTION_EXECUTION_DELAY = 3000;
  private TriggerAction triggerAction;
  private GUID processID;
  private String activityId;
  private GUID taskOwnerId;

  public ProcessStartedTrigger(String processID, String activityId) {
    // A null or blank id is stored as null, and every process check below treats null as matching
    // any process.
    this.processID = processID == null || processID.isBlank() ? null : GUID.valueOf(processID);
    this.activityId = activityId;
  }

  public GUID getProcessID() {
    return processID;
  }

  @Override
  public void activate(GUID taskID, TriggerAction run) {
    TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution(taskID);
    if (taskExecution != null) {
      // The owner's account is used later for the access check and for running the action; if no
      // execution is found, the previous value is kept.
      taskOwnerId = taskExecution.getOwnerId();
    }
    this.triggerAction = run;
    ProcessStartedTriggerFactory.addListener(this);
  }

  @Override
  public void deactivate() {
    // After-write steps that run later read null and schedule nothing, but a timer that is already
    // scheduled keeps its own reference to the action.
    this.triggerAction = null;
    ProcessStartedTriggerFactory.removeListener(this);
  }

  /**
   * Parent operation models that have already fired in activity mode, so an operation that changes
   * several tickets fires the task only once.
   */
  private final List<TicketOperationModel> alreadyTriggeredFor = Collections.synchronizedList(new ArrayList<>());

  public TicketActionExtension checkForProcessChange(OperationChangedTicket ticket, ActionVO action,
                                                     ExtensionArguments arguments) {
    // start process
    if ("ProcessStartedTrigger.OnProcessStart".equals(activityId) || "".equals(activityId)) {
      // An empty activityId is handled the same as the start mode.
      if (action.getId() == TicketProcessManager.ACTION_APPLY_PROCESS) {
        ActiveProcess activeProcess = arguments.get(TicketProcessManager.EXT_ARG_PROCESS_TO_START);
        TicketProcess ticketProcess = activeProcess.getProcessDefinition();
        if (ticketProcess != null && (processID == null || ticketProcess.getId().equals(processID))) {
          return triggerExtensionFor(ticket);
        }
      }
    } else if ("ProcessStartedTrigger.OnProcessEnd".equals(activityId)) {
      if (action.getId() == TicketProcessManager.ACTION_FINISH_PROCESS) {
        // The process is read from the ticket state before the action, since the finish action
        // ends the process.
        Optional<TicketVO> oldTicket = ticket.getOldTicket();
        if (oldTicket.isPresent()) {
          TicketProcess ticketProcess = TicketProcessManager.getProcessOfTicket(oldTicket.get());
          if (ticketProcess != null && (processID == null || ticketProcess.getId().equals(processID))) {
            return triggerExtensionFor(ticket);
          }
        }
      }
    } else {
      // in any process with the specific activity
      boolean amInCorrectProcess = false;
      // check if current process is correct
      Optional<TicketVO> oldTicket = ticket.getOldTicket();
      if(oldTicket.isPresent()){
        TicketProcess ticketProcess = TicketProcessManager.getProcessOfTicket(oldTicket.get());
        // A null processID matches any process, as in the start and end checks.
        if (ticketProcess != null && (processID == null || ticketProcess.getId().equals(processID))) {
          //ticket was already in the correct process
          amInCorrectProcess = true;
        }
      }

      // A ticket that was not yet in the process still counts when this same action applies the
      // wanted process.
      if(!amInCorrectProcess && action.getId() == TicketProcessManager.ACTION_APPLY_PROCESS){
        ActiveProcess activeProcess = arguments.get(TicketProcessManager.EXT_ARG_PROCESS_TO_START);
        TicketProcess ticketProcess = activeProcess.getProcessDefinition();
        if (ticketProcess != null && (processID == null || ticketProcess.getId().equals(processID))) {
          amInCorrectProcess = true;
        }
      }

      TicketOperationModel parentModel = ticket.getParentModel();
      // Holds the activity of every ticket changed in the parent operation, with null as the empty
      // string, so an activity reached by any of those tickets is enough.
      Set<String> newActivitiesResultingFromApplyProcess = parentModel.getChangedTickets().stream()
                                                                      .map(t -> t.getNewTicketAttributes().get(TicketProcessManager.ATTRIBUTE_ACTIVITY))
                                                                      .map(a -> a != null ? a.toString() : "").collect(Collectors.toSet());

      // Example: with activityId "X", the trigger fires only if the process matches and some
      // changed ticket now has activity "X".
      if (amInCorrectProcess && newActivitiesResultingFromApplyProcess.contains(activityId)) {
        // check parent model to only trigger once
        synchronized (alreadyTriggeredFor) {
          // Each changed ticket of the same parent model calls this method, and only the first
          // call returns an extension.
          if (alreadyTriggeredFor.contains(parentModel)) {
            return null;
          }
          alreadyTriggeredFor.add(parentModel);
          //release the parent model after a while so that later changes can trigger again
          new Thread(() -> {
            synchronized (alreadyTriggeredFor) {
              try {
                // wait releases the monitor while it waits, so other calls to this method are not
                // blocked during the pause of up to five seconds.
                alreadyTriggeredFor.wait(5000);
                alreadyTriggeredFor.remove(parentModel);
              } catch (InterruptedException e) {
                HDLogger.error(e);
              }
            }
          }, "process started trigger remove parent change model").start();
          return triggerExtensionFor(ticket);
        }
      }
    }
    return null;
  }

  private TicketActionExtension triggerExtensionFor(OperationChangedTicket ticket) {
    TicketActionExtension actionExtension = null;

    // The ticket is checked under the task owner's account, and the scope is closed before the
    // extension is built.
    try (UserAccountScope scope = UserAccountScope.create(taskOwnerId)) {
      TicketPermissionContext permissionInfo = TicketManager.getTicketPermissionChecker()
                                                            .getTicketPermissionInfo(ticket.createIntermediateTicketVO());
      // Both resource and dispatcher access are missing, so null is returned and nothing is
      // scheduled.
      if (!permissionInfo.hasResourceAccessToTicket() && !permissionInfo.hasDispatcherAccessToTicket()) {
        // do not execute the trigger if the user which configured the trigger does not have access to the
        // ticket anymore
        HDLogger.debug("Cannot trigger task due to missing permission in ticket " + ticket.getTicketId());
        return actionExtension;
      }
    }

    actionExtension = new TicketActionExtension() {
      @Override
      public void extendTicketAction(ActionVO action, OperationChangedTicket ticket,
                                     OperationNewReaStep reaStep, TicketSubOperations operations) {
        // Work is deferred until after the write, so the ticket and the new step can be read back
        // from storage.
        ticket.getAfterWriteOperations().add((OperationAfterWriteAction) () -> {
          // The field is copied once, so a deactivate at this moment cannot leave a null action
          // half-way through.
          TriggerAction a = triggerAction;
          if (a != null) {
            // A new timer is created for each firing and cancelled in the finally block, which
            // stops its thread after the single run.
            Timer t = new Timer("runTrigger");
            t.schedule(new TimerTask() {
              @Override
              public void run() {
                try {
                  try (UserAccountScope scope = UserAccountScope.create(taskOwnerId)) {
                    Map<String, String> props = null;
                    int ticketIdToFetch = ticket.getTicketId();
                    // In activity mode the ticket that reached the activity may differ from the
                    // ticket whose action fired, for example another ticket changed by the same
                    // operation.
                    if(!"ProcessStartedTrigger.OnProcessStart".equals(activityId) && !"".equals(activityId) && !"ProcessStartedTrigger.OnProcessEnd".equals(activityId)){
                      //in other process with specific activity -> get the ticket that is in the activity
                      TicketOperationModel parentModel = ticket.getParentModel();
                      Integer ticketIdOfTicketInCorrectActivity = parentModel.getChangedTickets()
                                                          .stream()
                                                          .filter(t -> {
                                                            GUID a1 = t.getNewTicketAttributes().get(TicketProcessManager.ATTRIBUTE_ACTIVITY);
                                                            return activityId.equals(a1 != null ? a1.toString() : "");
                                                          }).findFirst().map(o -> o.getTicketId()).orElse(-1);
                      // findFirst yields -1 when no changed ticket has the activity; the acting
                      // ticket's own id is then kept.
                      if(ticketIdOfTicketInCorrectActivity > 0){
                        ticketIdToFetch = ticketIdOfTicketInCorrectActivity;
                      }
                    }
                    TicketVO t = TicketManager.getReader().getTicket(ticketIdToFetch);
                    props = HDPlaceholderUtils.fillPlaceholderValuesFor(t);

                    // add ReaStep to props
                    int processChangeReaStep = reaStep.getReaStepId();
                    ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText(processChangeReaStep);
                    ReaStepVO reaStepData = TicketManager.getReader().getReaStep(processChangeReaStep);
                    props.putAll(HDPlaceholders.fillActionPlaceholderValuesFor(action, reaStepData, reaStepText));


                    // Only the "Ticket ID" value is trimmed, and only when it is present.
                    String ticketIDProp = props.get("Ticket ID");
                    if(ticketIDProp != null){
                      props.put("Ticket ID", ticketIDProp.trim() );
                    }
                    a.execute(props);
                  }
                } catch (AccessDeniedException ad) {
                  HDLogger.debug("Cannot trigger task due to missing permissions");
                  HDLogger.debug(ad);
                } catch (Exception e) {
                  HDLogger.error(e);
                }finally{
                  t.cancel();
                }
              }
            }, ACTION_EXECUTION_DELAY);
          }
        });
      }
    };
    return actionExtension;
  }
}
