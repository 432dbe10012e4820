package com.inet.helpdesk.plugins.ticketlist.server.taskplanner;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.export.TicketExporter;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A task planner job that exports each listed ticket into its own zip file. Reading failures are
 * collected across all tickets.
 */
public class TicketExportJob extends Job
{

  public static final String PROPERTY_TICKETID = "Ticket ID";

  private final String exportType;

  private final List<Integer> ticketIds;

  /**
   * This is set by run() for each exported ticket. evaluateCondition reads the value left by the
   * last one.
   */
  private boolean hadEntries;

  public TicketExportJob( JobDefinition definition )
  {
    super( definition.getCondition() );
    String ticketIdString = definition.getProperty( TicketExportJob.PROPERTY_TICKETID );
    this.exportType = definition.getProperty( TicketExportJobFactory.PROPERTY_EXPORT );
    // "{Ticket ID}" is the default text from the factory's field. It is rejected when it arrives
    // without being replaced by a real id.
    if( StringFunctions.isEmpty( ticketIdString ) || ticketIdString.equals( "{Ticket ID}" ) )
    {
      throw new IllegalArgumentException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.novalidticketid" ) );
    }
    try
    {
      this.ticketIds = ticketIdString == null ? new ArrayList<>() : getTicketIds( ticketIdString );
    }
    catch( NumberFormatException nfe )
    {
      throw new IllegalArgumentException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.novalidticketid" ) );
    }
  }

  /**
   * Parses the given string into a list of ticket ids. The ids can be separated by spaces, commas or semicolons.
   */
  public static @Nonnull List<Integer> getTicketIds( String ticketIdString )
  {
    // Example: " 12, 13;;14 " splits into "12", "", "13", "", "14" and yields [12, 13, 14]. A
    // token such as "a" throws NumberFormatException, which the constructor turns into
    // IllegalArgumentException.
    return Arrays.stream( ticketIdString.trim().split( "[ ,;]" ) ) // Split the string on spaces, commas and semicolons
        .filter( s -> !s.isBlank() ) // Remove the empty entries that consecutive separators produce.
        .map( Integer::parseInt ) // Everything left should be an id. Parse it to Integer.
        .collect( Collectors.toList() );
  }

  /**
   * Collects all the ticket information of the given ticketIds and writes the information to files which are bundled
   * together in a {@link ResultContainer} and returned<br>
   * If a ticket can not be read or some other execution problems occur, all problems are collected and thrown
   * together via a {@link TaskExecutionException} with {@link TaskPlannerCodes#GenericExecutionError GenericExecutionError}.
   *
   * @return a {@link ResultContainer ResultContainer} with a {@link LocalFileResult LocalFileResult} for each ticket with entries.
   * @throws TaskExecutionException if something went wrong during the job execution.
   */
  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    List<Exception> toThrow = new ArrayList<>();
    List<Result> results = new ArrayList<>();
    List<File> tempFiles = new ArrayList<>();
    // A failure for one ticket is recorded and the loop moves on to the next ticket.
    for( Integer ticketId : ticketIds )
    {
      try
      {
        TicketVO ticket = null;
        try
        {
          // A missing permission leaves ticket null, so it is reported the same way as a ticket
          // that does not exist.
          ticket = TicketManager.getReader().getTicket( ticketId.intValue() );
        }
        catch( AccessDeniedException ade ) // the current user has no permission to read the ticket
        {
          // exceptions will be thrown after the loop in this case!
        }
        if( ticket == null )
        {
          throw new TaskExecutionException( new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.noaccesstoticket" ) ) );
        }
        File tempFile = File.createTempFile( "TicketExportJob", null );
        tempFiles.add( tempFile );
        try( FileOutputStream outStream = new FileOutputStream( tempFile ) )
        {
          // Any value other than the two restricting types exports both steps and attachments.
          final boolean exportSteps = !TicketExportJobFactory.EXPORT_ONLY_ATTACHMENTS.equals( exportType );
          final boolean exportAttachments = !TicketExportJobFactory.EXPORT_NO_ATTACHMENTS.equals( exportType );
          hadEntries = new TicketExporter().exportTicketToStream( ticket, outStream, exportSteps, exportAttachments );
        }

        final int tID = ticket.getID();
        // A ticket export without entries produces no result file.
        if( hadEntries )
        {
          results.add( new LocalFileResult( tempFile, true )
          {
            @Override
            public @Nonnull String getFileName()
            {
              // The result file is named after the ticket id, e.g. "4711.zip".
              return tID + ".zip";
            }
          } );
        }
        else
        {
          tempFile.delete();
        }
      }
      catch( Throwable e )
      {
        // Throwable is caught so that even errors only mark this ticket as failed.
        toThrow.add( new TaskExecutionException( e ) );
      }
    }

    if( toThrow.size() > 0 )
    {
      // One failed ticket discards the results of all tickets.
      for( File file : tempFiles )
      {
        file.delete();
      }
      throw combinedException( toThrow );
    }
    return new ResultContainer( results );
  }

  /**
   * Combines all exception messages to a single message and returns them in one exception.
   *
   * @param toThrow a {@link List} with all encountered execution exception
   * @return an exception with a combined error message
   */
  static TaskExecutionException combinedException( @Nonnull List<Exception> toThrow )
  {
    // Callers must pass at least one exception.
    if( toThrow.size() == 0 )
    {
      throw new IllegalArgumentException( "need at least one exception" );
    }
    StringBuilder combinedMessage = new StringBuilder();
    for( Exception e : toThrow )
    {
      combinedMessage.append( e.getMessage() ).append( "\n" );
    }
    // The first exception becomes the cause. The message holds one line per failure.
    return new TaskExecutionException( TaskPlannerCodes.GenericExecutionError, toThrow.get( 0 ),
                                       combinedMessage.toString() );
  }

  @Override
  protected boolean evaluateCondition( ConditionDefinition condition )
  {
    if( condition != null )
    {
      String template = condition.getProperties().get( TicketExportJobFactory.CONDITION_TYPE );
      if( !StringFunctions.isEmpty( template ) )
      {
        switch( template )
        {
          case TicketExportJobFactory.EXPORT_HAS_FILES:
            return hadEntries;
          case TicketExportJobFactory.EXPORT_HAS_NO_FILES:
            return !hadEntries;
          default:
        }
      }
    }
    // With no condition, an empty type or an unknown type, the job always counts as applicable.
    return true;
  }

}
