/*
 * Defines a task planner job that escalates one helpdesk ticket to a chosen resource. The
 * constructor reads the ticket ID and resource ID from the job definition's properties and rejects
 * a ticket ID that still contains the ticket-created placeholder. When run, it records the ticket
 * ID in the set shared with TicketsWithStatusSeries and raises that class's changing-ticket flag.
 * It then checks the ticket's status and calls escalateTicket while holding the plugin-wide ticket
 * connector lock. The flag is cleared in a finally block, so it is reset whether the escalation
 * succeeds or fails.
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Trigger escalation of a ticket
 */
public class EscalationJob extends Job
{
  public static final String PROPERTY_TICKETID = "Ticket ID";

  private final Integer ticketId;

  private final Integer resId;

  /**
   * Create a new Job object
   * 
   * @param definition the JobDefinition that holds the ticket ID and the destination resource.
   */
  public EscalationJob( JobDefinition definition )
  {
    super( definition.getCondition() );

    Map<String, String> properties = definition.getProperties();
    // An absent "Resource" property becomes "-1"; null is only possible when the key is present
    // with a null value, and that case is rejected with ErrorNoResID.
    String resIdString = properties.getOrDefault( "Resource", "-1" );
    if( resIdString == null )
    {
      throw new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoResID" ) );
    }
    // Integer.valueOf throws NumberFormatException for any non-numeric text, so a malformed
    // resource ID fails when the job is constructed, not when it runs.
    this.resId = Integer.valueOf( resIdString );

    String ticketIdStr = properties.getOrDefault( PROPERTY_TICKETID, "-1" );
    // A ticket ID that still contains the ticket-created placeholder text is rejected, because
    // this job needs a literal number at construction time.
    if( ticketIdStr != null && ticketIdStr.contains( TicketCreatedSeries.PLACEHOLDER_TICKET_ID ) )
    {
      throw new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketIDPlaceholder" ) );
    }
    // As with the resource, a missing key defaults to -1, and a null value is stored as a null
    // ticket ID.
    this.ticketId = ticketIdStr == null ? null : Integer.valueOf( ticketIdStr );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
  {
    // The job defines no condition, matching the empty ConditionInfo and the no-op
    // validateCondition in the factory.
    return false;
  }

  /**
   *
   * {@inheritDoc}
   */
  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    final TicketDataConnector tdc = ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );
    try
    {
      // indicate that the task should not be triggered by a TicketStatusChanged event of the ticket that is worked on
      TicketsWithStatusSeries.setIsCurrentlyChangingTicket( true );
      // When the shared set is still null, a new set is created and stored back, so later reads
      // see the same instance.
      Set<Integer> changedIds = TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.get();
      if( changedIds == null )
      {
        changedIds = new HashSet<>();
      }
      // The ID is recorded before the ticket is fetched and checked, so it stays in the set even
      // when a status check below throws.
      changedIds.add( ticketId );
      TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.set( changedIds );

      Ticket ticket = tdc.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE );
      // A missing ticket and a ticket whose status ID is 0 are both rejected with the
      // TicketNotAuftragError message.
      if( ticket == null || ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class ) == 0 )
      {
        throw new TaskExecutionException( new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketNotAuftragError",
                                                                                                                   ticketId ) ) );
      }
      else if( ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class ) >= 300 )
      {
        // A status ID of 300 or above is rejected with the TicketNotOpenError message, and no
        // escalation is attempted.
        throw new TaskExecutionException( new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketNotOpenError",
                                                                                                                   ticketId ) ) );
      }

      // Escalation is serialized on the plugin-wide lock, so it cannot overlap other code that
      // synchronizes on the same object.
      synchronized( HelpDeskTaskPlannerServerPlugin.TICKET_DATA_CONNECTOR_LOCK )
      {
        tdc.escalateTicket( ticketId, resId );
      }
    }
    catch( ServerDataException e )
    {
      throw new TaskExecutionException( e );
    }
    finally
    {
      // This runs after any outcome, including the TaskExecutionExceptions thrown above, so the
      // changing-ticket flag is never left set.
      TicketsWithStatusSeries.setIsCurrentlyChangingTicket( false );
    }
    // No result container is produced, consistent with the factory's empty result flavor list.
    return null;
  }
}
