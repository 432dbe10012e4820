package com.inet.helpdesk.plugins.taskplanner.server.job.addattachment;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.utils.StringConcatenator;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.plugins.taskplanner.server.series.ticketswithstatus.TicketsWithStatusSeries;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A job, which adds the passed attachment to all Tickets, given in the ticket IDs.
 *
 */

public class AddAttachmentToTicketJob extends Job
{
  /**
   * The value may be a file, a directory or a URL; run resolves it in that order.
   */
  static final String PROPERTY_ATTACHMENT_FILE_PATH = "AttachmentFilePath";

  private final List<Integer> ticketIds;

  private final String attachmentFilePath;

  private GUID taskID;

  /**
   * New instance
   *
   * @param definition Definition for adding an attachment to the passed type of tickets as Job
   * @param taskID the task ID of the task this job was created for
   */
  public AddAttachmentToTicketJob( JobDefinition definition,
                                   @Nullable GUID taskID )
  {
    super( definition.getCondition() );

    this.taskID = taskID;

    Map<String, String> properties = definition.getProperties();
    // A missing key falls back to "-1". A null result only comes from a key that is present but
    // mapped to null.
    String ticketIdString = properties.getOrDefault( "Ticket ID", "-1" );
    // A value that still contains the text "Ticket ID" is rejected when the job is built, not at
    // run time.
    if( ticketIdString != null && ticketIdString.contains( "Ticket ID" ) ) {
      throw new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketIDPlaceholder" ) );
    }
    this.ticketIds = ticketIdString == null ? new ArrayList<>() : HDPlaceholderUtils.getTicketIds( ticketIdString );
    this.attachmentFilePath = properties.get( PROPERTY_ATTACHMENT_FILE_PATH );

  }

  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Reading local files is limited to admin-users" )
  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {

    List<Exception> toThrow = new ArrayList<>();
    for (Integer ticketId : this.ticketIds) {
      try {
        // Remember the ticket ID in the thread local set of tickets changed by this task
        Set<Integer> changedIds = TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.get();
        if( changedIds == null ) {
          changedIds = new HashSet<>();
        }
        changedIds.add( ticketId );
        TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.set( changedIds );

        //We can just use exception prone getters here, because there are always catched
        TicketVO ticket;
        try {
          ticket = TicketManager.getReader().getTicket( ticketId );
        } catch( AccessDeniedException e ) {
          toThrow.add( new TaskExecutionException( e ) );
          continue;
        }
        //Do not find ticket
        if ( ticket == null  ) {
          toThrow.add( new TaskExecutionException( new IllegalStateException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicket", ticketId ) ) ) );
          continue;
        }
        else if ( this.attachmentFilePath == null ) {
          toThrow.add( new TaskExecutionException( new IllegalStateException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "NoAttachmentPath" ) ) ) );
          continue;
        }
        else if ( AddAttachmentToTicketJobFactory.isRestrictedPath( this.attachmentFilePath ) ) {
          toThrow.add( new TaskExecutionException( new IllegalStateException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "NoConfigurationPermission" ) ) ) );
          continue;
        }
        List<String> resultingFileNamesOfAddedAttachments = new ArrayList<>();
        final TicketAttachmentProvider attachmentsProvider = getTicketAttachmentProvider();

        //Do nothing, if the ticket is a slave in an bundle
        if( ticket.isSlaveInBundle() ) {
          continue;
        }
        File attFile = new File( this.attachmentFilePath );
        // A path that does not exist is tried as a URL. If it is not a valid URL either, the error
        // says the file does not exist.
        if( !attFile.exists() ) {
          try {
            URL url = new URL( this.attachmentFilePath );
            resultingFileNamesOfAddedAttachments.add( addURLAsAttachment( url, attachmentsProvider, ticketId ) );
          } catch( MalformedURLException e ) {
            toThrow.add( new TaskExecutionException( new IllegalStateException(
                                                                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "FileNotExists",
                                                                                                                           this.attachmentFilePath ) ) ) );
            continue;
          }
        } else if( attFile.isDirectory() ) {
          // Only regular files directly inside the directory are added; subdirectories are not
          // searched.
          File[] files = attFile.listFiles();
          for( File file : files ) {
            if( file.isFile() ) {
              resultingFileNamesOfAddedAttachments.add( addFileAsAttachment( file, attachmentsProvider, ticketId ) );
            }
          }
        } else if( attFile.isFile() ) {
          resultingFileNamesOfAddedAttachments.add( addFileAsAttachment( attFile, attachmentsProvider, ticketId ) );
        }
        // No step is written when nothing was added, for example for an empty directory or a path
        // that is neither a file nor a directory.
        if( !resultingFileNamesOfAddedAttachments.isEmpty() ) {
          String allAttFileNames = String.join( ", ", resultingFileNamesOfAddedAttachments );
          final String prefix = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddedByTaskPlanner" ) + " ";
          String stepDesc = prefix + allAttFileNames;
          ReaStepTextVO stepText = ReaStepTextVO.empty();
          // The step description is limited to 255 characters including the prefix. For example, a
          // 20-character prefix leaves 235 for the names. When the names are longer, the
          // description gets a shortened list and the step text holds the full list.
          int maxAttFileNamesLength = 255 - prefix.length();
          if( allAttFileNames.length() > maxAttFileNamesLength ) {
            stepDesc = prefix + StringConcatenator.concatAndShortenIfNeeded( resultingFileNamesOfAddedAttachments, maxAttFileNamesLength );
            stepText = ReaStepTextVO.of( prefix + allAttFileNames, false );
          }
          try (WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create(
                  ReaStepVO.FIELD_TASKPLANNER_TASKID, this.taskID)) {
            MutableReaStepData stepData = new MutableReaStepData();
            stepData.put( ReaStepVO.FIELD_DESC, stepDesc );
            ActionVO action = getActionManager().get( Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT );
            getTicketManipulator().applyAction( ticketId, stepData, stepText, action, null );
          }
        }
      } catch( Exception e ) {
        // Any other exception counts as a failure for this ticket, and the loop continues with the
        // next one.
        toThrow.add( new TaskExecutionException( e ) );
      }

    }
    if( toThrow.size() > 0 ) {
      throw HDTaskPlannerUtils.combinedException( toThrow );
    }
    // The job produces no result container.
    return null;
  }

  private String addFileAsAttachment( File attFile, TicketAttachmentProvider attachmentsProvider, int ticketId ) throws IOException
  {
    AttachmentDescription desc = new AttachmentDescription();
    desc.setFileName( attFile .getName() );
    // The upload time is used, not the file's own modification time.
    desc.setLastModified( System.currentTimeMillis() );
    desc.setOwnerId( ticketId );
    try( InputStream in = new FileInputStream( attFile ) ) {
      AttachmentDescription addedFile = attachmentsProvider.addFile( desc, in, AttachmentType.Attachment );
      // The name returned is the one from the stored description, not the input file name.
      return addedFile.getFileName();
    }
  }

  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Adding files to an attachment is only allowed by admin users." )
  private String addURLAsAttachment( URL attURL, TicketAttachmentProvider attachmentsProvider, int ticketId ) throws IOException
  {
    AttachmentDescription desc = new AttachmentDescription();
    String path = attURL.getPath();
    // The last path segment becomes the file name; for example, the path "/dir/report.pdf" gives
    // "report.pdf".
    desc.setFileName( path.substring( path.lastIndexOf( '/' ) + 1  ) );
    desc.setLastModified( System.currentTimeMillis() );
    desc.setOwnerId( ticketId );
    try( InputStream in = attURL.openConnection().getInputStream() ) {
      AttachmentDescription addedFile = attachmentsProvider.addFile( desc, in, AttachmentType.Attachment );
      return addedFile.getFileName();
    }
  }

  /**
   * Get the ticket attachment provider.
   *
   * @return the ticket attachment provider
   */
  protected TicketAttachmentProvider getTicketAttachmentProvider()
  {
    return ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class );
  }

  /**
   * Get the ticket manipulator.
   *
   * @return the ticket manipulator
   */
  protected TicketManipulator getTicketManipulator()
  {
    return TicketManager.getManipulator();
  }

  /**
   * Get the action manager.
   *
   * @return the action manager
   */
  protected ActionManager getActionManager()
  {
    return ActionManager.getInstance();
  }

  @Override
  protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
  {
    // Conditions always evaluate to false for this job.
    return false;
  }

}
