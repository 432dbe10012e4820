/*
 * A task planner job that sets the classification of one existing ticket. The constructor reads
 * the target ticket id and classification id from the job definition's properties and refuses a
 * ticket id that still holds the placeholder. run() records the ticket id in the set held by
 * TicketsWithStatusSeries, raises that class's "currently changing" flag, loads the ticket,
 * rejects it when its status is not open, and writes the new classification under the plugin-wide
 * connector lock. The flag is cleared in a finally block, so it is reset on success and on every
 * thrown error.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class ChangeClassificationJob extends Job {

  /**
   * Property key for the ticket id; the factory's text field and its validate() use the same key.
   */
  public static final String PROPERTY_TICKETID = "Ticket ID";

  private final Integer ticketId;

  private final Integer classification;

  public ChangeClassificationJob(JobDefinition definition) {
    super(definition.getCondition());
    Map<String,String> properties = definition.getProperties();
    // A missing "Classification" property falls back to -1; a non-numeric value throws
    // NumberFormatException here, when the job is built.
    this.classification = Integer.valueOf(properties.getOrDefault("Classification", "-1"));
    String ticketIdString = properties.getOrDefault(PROPERTY_TICKETID, "-1");
    // The factory prefills the ticket id field with the placeholder, so a definition saved without
    // replacing it fails here with IllegalArgumentException.
    if (ticketIdString != null && ticketIdString.contains(TicketCreatedSeries.PLACEHOLDER_TICKET_ID)) {
      throw new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicketIDPlaceholder"));
    }
    // A missing key yields "-1" from getOrDefault, so null arises only when the key is present
    // with a null value.
    this.ticketId = ticketIdString == null ? null : Integer.valueOf(ticketIdString);
    }

  /**
   * Run the Job
   *
   * @return null
   */
  @Override
  protected JobResultContainer run() throws TaskExecutionException {
    TicketDataConnector tdc = ServerPluginManager.getInstance().getSingleInstance(TicketDataConnector.class);
    try{
      // Raised before any lookup; the finally block below lowers it again on every exit path.
      TicketsWithStatusSeries.setIsCurrentlyChangingTicket(true);
      // Add this ticketID to the list of ticketids that were changed by this taskplanner job
      Set<Integer> changedIds = TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.get();
      // The first change creates the set; later runs add to whatever set is already stored.
      if (changedIds == null){
        changedIds = new HashSet<Integer>();
      }
      changedIds.add(ticketId);
      TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.set(changedIds);
      Ticket ticket = tdc.getTicket(ContextType.supporter, ticketId, TicketDataConnector.TicketText.INQUIRY);
      if (ticket == null) {
        throw new TaskExecutionException( (new IllegalStateException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("ErrorNoTicket", ticketId))));
      }
      // The Integer result is unboxed into an int, so a null status would throw
      // NullPointerException.
      int statusid = ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);
      // status ids from 300 upwards are not open
      if(statusid >= 300){
        // For example, status 299 passes and status 300 is rejected.
        throw new TaskExecutionException(new IllegalArgumentException(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TicketNotOpenError", ticketId)));
      }
      // build up editTicket Parameters
      HashMap<String, String> newValues = new HashMap();
      // The classification is written as its decimal string, e.g. 7 becomes "7", or "-1" when the
      // property was missing.
      newValues.put(Field.TICKETDATA_CLASSIFICATIONID.name(), "" + classification);

      // This is the same lock CreateFromQuickTicketJob holds, so ticket edits and creations from
      // these jobs do not overlap.
      synchronized (HelpDeskTaskPlannerServerPlugin.TICKET_DATA_CONNECTOR_LOCK) {
        tdc.editTicket(ticketId, newValues, -1, new ArrayList<>(), false);
      }
    } catch (ServerDataException e){
      throw new TaskExecutionException(e);
    }
    finally {
      TicketsWithStatusSeries.setIsCurrentlyChangingTicket(false);
    }
    // The job produces no result, which matches the empty result flavor list its factory reports.
    return null;
  }

  @Override
  protected boolean evaluateCondition(ConditionDefinition conditionDefinition) {
    return false;
  }
}
