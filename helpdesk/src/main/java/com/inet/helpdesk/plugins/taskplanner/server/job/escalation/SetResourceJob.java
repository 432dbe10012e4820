/*
 * Assigns one resource to a list of tickets as a task-planner job. The constructor reads the
 * resource number and the ticket ID text from the job definition. For each ticket, run resolves
 * the resource's GUID and either escalates the ticket to that resource or writes the resource
 * field directly. It may do this while acting as the task owner. As in the classification job,
 * each ID is recorded in TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK, and errors on
 * single tickets are collected into one exception thrown at the end, after which any owner scope
 * is closed.
 */
package com.inet.helpdesk.plugins.taskplanner.server.job.escalation;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus.TicketsWithStatusSeries;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public class SetResourceJob extends Job {

  private final List<Integer> ticketIds;

  /**
   * Resource number from "Resource.noCustomEntry"; -1 when that property is absent.
   */
  private final Integer resId;

  private GUID taskID;

  public SetResourceJob(JobDefinition def, @Nullable GUID taskID) {
    super(def.getCondition());
    this.taskID = taskID;

    Map<String, String> properties = def.getProperties();
    String resIdString = properties.getOrDefault("Resource.noCustomEntry", "-1");
    // Reached only when the key is present but mapped to null, because an absent key yields "-1".
    if (resIdString == null) {
      throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoResID"));
    }
    this.resId = Integer.valueOf(resIdString);

    String ticketIdString = properties.getOrDefault("Ticket ID", "-1");
    // Rejects text that still contains "Ticket ID", such as the factory's unreplaced default
    // "{Ticket ID}".
    if (ticketIdString != null && ticketIdString.contains("Ticket ID")) {
      throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicketIDPlaceholder"));
    }
    this.ticketIds = ticketIdString == null ? new ArrayList<>() : HDPlaceholderUtils.getTicketIds(ticketIdString);
  }

  @Override
  public JobResultContainer run() throws TaskExecutionException {
    Set<Integer> changedIds = TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.get();
    if (changedIds == null) {
      changedIds = new HashSet<>();
    }
    List<Exception> toThrow = new ArrayList<>();

    UserAccountScope scope = null;
    try {
      TaskExecution ex = getTaskExecution();
      // The owner comes from the task execution when one is found, and otherwise from the current
      // user.
      GUID ownerId = ex != null ? ex.getOwnerId() : UserManager.getInstance().getCurrentUserAccountID();
      // An owner scope is opened only when the owner is neither the privileged account nor already
      // the current user, so the ticket reads and changes run as the owner; the finally block
      // closes it even when the combined exception is thrown.
      if (ownerId != null && !ownerId.equals(UserManager.PRIVILEGED_ACCOUNT_ID)
          && !ownerId.equals(UserManager.getInstance().getCurrentUserAccountID())) {
        scope = UserAccountScope.create(ownerId);
      }

      for (Integer ticketId : ticketIds) {
        try {
          // Recorded before the read, so tickets that are skipped or fail are still listed as
          // changed by this task.
          changedIds.add(ticketId);
          TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.set(changedIds);
          TicketVO ticket;
          try {
            ticket = TicketManager.getReader().getTicket(ticketId);
          } catch (AccessDeniedException e) {
            toThrow.add(new TaskExecutionException(e));
            continue;
          }
          if (ticket == null) {
            toThrow.add(new TaskExecutionException(new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketNotAuftragError", ticketId))));
            continue;
          }
          // Resolved per ticket inside the try, so an exception from the resource lookup is
          // collected for that ticket instead of ending the loop.
          GUID resGUID = HDUsersAndGroups.getResource(resId).getID();
          // Bundle slaves and tickets already assigned to this resource are left alone, so running
          // the job again makes no further updates to them.
          if (!ticket.isSlaveInBundle() && !Objects.equals(resGUID, ticket.getResourceID())) {
            synchronized (HelpDeskTaskPlannerServerPlugin.TICKET_DATA_CONNECTOR_LOCK) {
              try (WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create(ReaStepVO.FIELD_TASKPLANNER_TASKID, taskID)) {
                // A ticket that carries the dispatching rea-step attribute and is not closed or
                // deleted is escalated to the resource; any other ticket just has its resource
                // field overwritten.
                if (ticket.getAttribute(Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID) != null && !Status.isClosedOrDeletedStatus(ticket.getStatusID())) {
                  TicketManager.getManipulator().escalateTicket(ticketId, resGUID, ReaStepTextVO.empty(), true);
                } else {
                  // ticket not dispatched or already closed/deleted, so simply set resource on ticket
                  MutableTicketData data = new MutableTicketData();
                  data.put((TicketField) Tickets.FIELD_RESOURCE_GUID, resGUID);
                  TicketManager.getManipulator().updateTicketData(ticketId, data);
                }
              }
            }
          }
        } catch (Exception e) {
          // collect all exceptions and throw them combined after all tickets were processed
          toThrow.add(e);
        }
      }
      if (toThrow.size() > 0) {
        throw HDTaskPlannerUtils.combinedException(toThrow);
      }
    } finally {
      if (scope != null) {
        scope.close();
      }
    }
    return null;
  }

  /**
   * Access the TaskPlanner to get the TaskExecution
   *
   * @return the found TaskExecution or null
   */
  protected @Nullable TaskExecution getTaskExecution() {
    // Without a task ID there is no execution to look up, and run then falls back to the current
    // user as owner.
    if (taskID == null) {
      return null;
    }
    return TaskPlanner.getInstance().getTaskExecution(taskID);
  }

  @Override
  protected boolean evaluateCondition(ConditionDefinition condition) {
    return false;
  }
}
