/*
 * A task planner job that creates one new ticket from a stored quick ticket template. The
 * constructor reads the quick ticket id, plus the optional subject only when an id is present.
 * run() fails if the id is missing. Otherwise, while holding the plugin-wide connector lock, it
 * raises TicketCreatedSeries' "currently creating" flag, creates the ticket as the current user,
 * and adds the new ticket id to TICKET_IDS_CREATED_BY_THIS_TASK. The flag is lowered in a finally
 * block.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class CreateFromQuickTicketJob extends Job {

  public final static String PROPERTY_QUICKTICKET_SUBJECT = "quickticketsubject";

  public final static String PROPERTY_QUICKTICKET_ID = "quickticketid";

  private final Integer quickticketid;

  private final String quickticketsubject;

  public CreateFromQuickTicketJob(JobDefinition definition) {
    super(definition.getCondition());
    Map<String, String> properties = definition.getProperties();
    if (properties.get(PROPERTY_QUICKTICKET_ID) != null) {
      // A non-numeric id throws NumberFormatException while the job is being built.
      quickticketid = Integer.valueOf(properties.get(PROPERTY_QUICKTICKET_ID));
      quickticketsubject = properties.get(PROPERTY_QUICKTICKET_SUBJECT);
    } else {
      quickticketid = null;
      // Without an id the subject is ignored too, and run() then reports the missing quick ticket.
      quickticketsubject = null;
    }
  }

  /**
   * Run the Job
   *
   * @return null
   */
  @Override
  protected JobResultContainer run() throws TaskExecutionException {
    if (quickticketid == null) {
      throw new TaskExecutionException(new IllegalArgumentException(
          HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CreateFromQuickTicket.QuickTicketMissing")));
    }
    TicketDataConnector tdc = ServerPluginManager.getInstance().getSingleInstance(TicketDataConnector.class);
    // The whole create-and-record sequence holds the lock. ChangeClassificationJob holds it only
    // around its edit.
    synchronized (HelpDeskTaskPlannerServerPlugin.TICKET_DATA_CONNECTOR_LOCK) {
      TicketCreatedSeries.setIsCurrentlyCreatingTicket(true);
      try {
        Ticket newTicket =
            tdc.createNewTicketWithQuickTicket(UserManager.getInstance().getCurrentUserAccount(), quickticketid,
                quickticketsubject);

        // Add this ticketID to the list of ticketids the create ticket series cannot trigger upon
        Set<Integer> createdIds = TicketCreatedSeries.TICKET_IDS_CREATED_BY_THIS_TASK.get();
        if (createdIds == null) {
          createdIds = new HashSet<>();
        }
        // The set is created on first use and then grows with each created ticket.
        createdIds.add(newTicket.getId());
        TicketCreatedSeries.TICKET_IDS_CREATED_BY_THIS_TASK.set(createdIds);
      } catch (SQLException | ServerDataException e) {
        throw new TaskExecutionException(e);
      } finally {
        // Runs on success and on failure, so the flag never stays raised after this block.
        TicketCreatedSeries.setIsCurrentlyCreatingTicket(false);
      }
    }
    return null;
  }

  @Override
  protected boolean evaluateCondition(ConditionDefinition conditionDefinition) {
    return false;
  }
}
