/*
 * Runs one planner step that turns a stored quick ticket into a new ticket and reports the new
 * ticket number. The constructor reads the quick ticket ID and an optional subject from the job
 * definition. run() then checks that an ID was configured, that the quick ticket still exists and
 * that a user is logged in, in that order. It overrides the subject if one is set, creates the
 * ticket with the task ID attached as additional reaStep data, and registers the ticket with the
 * task planner listener. Any creation failure becomes a TaskExecutionException whose message names
 * the quick ticket's folder path and the first readable cause.
 */
package com.inet.helpdesk.plugins.quickticket.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableQuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class CreateTicketFromQuickTicketJob extends Job
{

  /**
   * Property key under which the subject for the new ticket is stored in the job definition.
   */
  public static final String PROPERTY_QUICKTICKET_SUBJECT = "quickticketsubject";

  /**
   * Property key under which the ID of the QuickTicket to be used is stored in the job definition.
   */
  public static final String PROPERTY_QUICKTICKET_ID = "quickticketid";

  /**
   * Null when the definition has no ID property; run() rejects that case before touching the
   * manager.
   */
  private final GUID quickticketid;
  /**
   * Optional subject override; null or empty keeps the subject from the quick ticket's own ticket
   * data.
   */
  private final String quickticketsubject;

  /**
   * May be null; it is passed unchanged to the reaStep data scope and to the listener that records
   * created tickets per task.
   */
  private GUID taskID;

  /**
   * Create a new Instance. Only call this in {@link CreateTicketFromQuickTicketJobFactory#createInstanceFrom(JobDefinition, GUID)}
   * 
   * @param definition the definition
   * @param taskID the id of the task
   * 
   */
  public CreateTicketFromQuickTicketJob( JobDefinition definition, @Nullable GUID taskID )
  {
    super( definition.getCondition() );
    this.taskID = taskID;
    Map<String, String> properties = definition.getProperties();
    // The subject is read only when an ID is present, so a definition with a subject but no ID
    // ends up with both fields null.
    if( properties.get( PROPERTY_QUICKTICKET_ID ) != null )
    {
      this.quickticketid = GUID.valueOf( properties.get( PROPERTY_QUICKTICKET_ID ) );
      this.quickticketsubject = properties.get( PROPERTY_QUICKTICKET_SUBJECT );
    } else
    {
      this.quickticketid = null;
      this.quickticketsubject = null;
    }
  }

  @Override
  public JobResultContainer run() throws TaskExecutionException
  {
    if( quickticketid == null )
    {
      throw new TaskExecutionException( new IllegalArgumentException( QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.QuickTicketMissing" ) ) );
    }

    QuickTicketManager qtManager = getQtManager();

    // The ID may point to a quick ticket deleted after the task was configured, so a null lookup
    // is reported with the stale ID in the message.
    QuickTicketVO quickTicket = qtManager.getQuickTicket( quickticketid );
    if( quickTicket == null )
    {
      throw new TaskExecutionException( new IllegalArgumentException( QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.QuickTicketNoLonger", String.valueOf( quickticketid ) ) ) );
    }

    // The ticket data taken from the applicable copy is the object modified below and handed on to
    // createApplicableQuickTicketVO.
    ApplicableQuickTicketVO qtVO = quickTicket.toApplicable();

    MutableTicketData ticketData = qtVO.getTicketData();

    if( !StringFunctions.isEmpty( quickticketsubject ) )
    {
      ticketData.put( (TicketField)Tickets.FIELD_SUBJECT, quickticketsubject );
    }

    // Checked after the quick ticket lookups, so a missing or deleted quick ticket is reported
    // even when no user is set.
    GUID currentUserAccID = UserManager.getInstance().getCurrentUserAccountID();
    if( currentUserAccID == null )
    {
      throw new TaskExecutionException( new IllegalStateException( "No user is logged in." ) );
    }

    // -1 means no ticket; only a returned number of 1 or more is written to the result.
    int newTicketWithQuickTicket = -1;
    // try-with-resources keeps the task ID set as FIELD_TASKPLANNER_TASKID reaStep data only while
    // the ticket is created and registered, and closes that scope on both success and exception.
    try( WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create( (ReaStepField)ReaStepVO.FIELD_TASKPLANNER_TASKID, taskID ) )
    {
      final ApplicableQuickTicketVO aQTVO = createApplicableQuickTicketVO( qtVO, ticketData );
      newTicketWithQuickTicket = qtManager.createNewTicketWithQuickTicket( aQTVO );
      HDTaskPlannerDataListener.getRegisteredInstance().addCreatedTicketForTask( taskID, newTicketWithQuickTicket );
    }
    catch( Exception e )
    {
      // Wraps any exception with error code -1 and keeps the original as cause; the message
      // combines the display path and the extracted reason.
      throw new TaskExecutionException( -1, QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.CannotCreateTicket", getQuickTicketPath( qtManager, quickTicket ), getFailureReason( e ) ), e );
    }

    Map<String, String> metaProperties = new HashMap<>();
    if( newTicketWithQuickTicket >= 1)
    {
      // The key must match the result property declared by the factory. For example, ticket 42 is
      // stored as "42".
      metaProperties.put( "Ticket ID", String.valueOf( newTicketWithQuickTicket ) );
    }
    return new ResultContainer( new ArrayList<>(), metaProperties );
  }

  /**
   * Prefers the folder path built by QuickTicketSelectFieldGenerator, e.g.
   * "Hardware/Printer/Toner", over the bare name "Toner". If the lookup throws, finds no match, or
   * the match has an empty display name, the plain quick ticket name is used.
   */
  private String getQuickTicketPath( QuickTicketManager qtManager, QuickTicketVO quickTicket )
  {
    try
    {
      String quickTicketID = quickTicket.getID().toString();
      for( LocalizedKey quickTicketEntry : new QuickTicketSelectFieldGenerator().generateQTIDs( qtManager ) )
      {
        if( quickTicketID.equals( quickTicketEntry.getKey() ) && !StringFunctions.isEmpty( quickTicketEntry.getDisplayName() ) )
        {
          return quickTicketEntry.getDisplayName();
        }
      }
    }
    catch( Exception ignore )
    {

    }

    return quickTicket.getQuickTicketName();
  }

  private String getFailureReason( Exception exception )
  {
    // Walks the cause chain and returns the first non-empty message. Example: a RuntimeException
    // with no message wrapping an IOException("disk full") yields "disk full"; a chain with no
    // messages falls back to the localized unknown-reason text.
    for( Throwable current = exception; current != null; current = current.getCause() )
    {
      if( !StringFunctions.isEmpty( current.getMessage() ) )
      {
        return current.getMessage();
      }
    }
    return QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.UnknownCreateTicketFailureReason" );
  }

  /**
   * Overwrite this method for additional actions
   */
  protected ApplicableQuickTicketVO createApplicableQuickTicketVO( ApplicableQuickTicketVO qtVO, MutableTicketData ticketData )
  {
    // Rebuilds the applicable quick ticket from the configured ID and the possibly changed ticket
    // data, keeping the extension arguments and actions data of the original.
    return ApplicableQuickTicketVO.create( quickticketid, ticketData, qtVO.getExtensionArguments(), qtVO.getActionsData() );
  }

  /**
   * @return the QuickTicketManager instance
   */
  protected QuickTicketManager getQtManager()
  {
    return ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
  }

  @Override
  protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
  {
    // Returns false for every definition, since the factory declares an empty condition list and
    // validateCondition accepts anything.
    return false;
  }

}
