/*
 * Sets one classification on a list of tickets as a task-planner job. The constructor reads the
 * target classification and the ticket ID text from the job definition. The run method then
 * updates each ticket in turn under a shared lock and tags each update with the task ID. Each
 * processed ID is recorded in TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK before its
 * ticket is read. Failures on single tickets are collected, so the remaining tickets are still
 * processed before one combined exception is thrown.
 */
package com.inet.helpdesk.plugins.taskplanner.server.job.changeclassification;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus.TicketsWithStatusSeries;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Job to change the classification of a Ticket
 */
public class ChangeClassificationJob extends Job {

  private final List<Integer> ticketIds;

  /**
   * Classification ID written to every ticket; -1 when the definition has no classification
   * property.
   */
  private final Integer classification;

  private GUID taskID;

  public ChangeClassificationJob(JobDefinition def, @Nullable GUID taskID) {
    super(def.getCondition());
    this.taskID = taskID;

    Map<String, String> properties = def.getProperties();
    // A property value of "5" gives 5, and an absent key gives -1; a non-numeric value makes
    // Integer.valueOf throw NumberFormatException, so the job cannot be built.
    classification = Integer.valueOf(properties.getOrDefault(Tickets.FIELD_CLASSIFICATION_ID.getKey(), "-1"));

    String ticketIdString = properties.getOrDefault("Ticket ID", "-1");
    // Text that still holds the words "Ticket ID", such as the factory's unreplaced default
    // "{Ticket ID}", means no placeholder was filled in, so construction fails here instead of
    // running on a literal placeholder.
    if (ticketIdString != null && ticketIdString.contains("Ticket ID")) {
      throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicketIDPlaceholder"));
    }
    this.ticketIds = ticketIdString == null ? new ArrayList<>() : HDPlaceholderUtils.getTicketIds(ticketIdString);
  }

  /**
   * @see com.inet.taskplanner.server.api.job.Job#run()
   * @throws TaskExecutionException @inheritDoc
   * @return null
   */
  @Override
  protected JobResultContainer run() throws TaskExecutionException {
    // Reuses the set already stored for this task so that IDs recorded by earlier jobs are kept; a
    // new set is made only when none is stored.
    Set<Integer> changedIds = TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.get();
    if (changedIds == null) {
      changedIds = new HashSet<>();
    }
    List<Exception> toThrow = new ArrayList<>();
    for (Integer ticketId : ticketIds) {
      try {
        // The ID is recorded before the ticket is read, so tickets that later fail, are missing or
        // are bundle slaves still count as changed by this task.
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
          toThrow.add(new TaskExecutionException(new IllegalStateException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicket", ticketId))));
          continue;
        }
        if (ticket.isSlaveInBundle()) {
          continue;  // slave tickets of a bundle are not changed
        }
        // The WithAdditionalReaStepData scope is opened with the task ID and closed right after
        // the single updateTicketData call, so it covers only this ticket's change.
        synchronized (HelpDeskTaskPlannerServerPlugin.TICKET_DATA_CONNECTOR_LOCK) {
          try (WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create(ReaStepVO.FIELD_TASKPLANNER_TASKID, this.taskID)) {
            TicketManipulator tm = TicketManager.getManipulator();
            MutableTicketData ticketData = new MutableTicketData();
            ticketData.put((TicketField) Tickets.FIELD_CLASSIFICATION_ID, this.classification);
            tm.updateTicketData(ticketId, ticketData);
          }
        }
      } catch (Exception e) {
        // collect all exceptions and throw them combined after all tickets were processed
        toThrow.add(e);
      }
    }
    // Thrown only after every ticket was tried: with two failing tickets out of five, the other
    // three are still updated and both errors go into the combined exception.
    if (toThrow.size() > 0) {
      throw HDTaskPlannerUtils.combinedException(toThrow);
    }
    return null;
  }

  @Override
  protected boolean evaluateCondition(ConditionDefinition condition) {
    return false;
  }
}
