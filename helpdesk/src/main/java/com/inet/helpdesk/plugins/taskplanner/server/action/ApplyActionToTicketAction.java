/*
 * Applies one configured helpdesk action to every ticket whose ID is listed in the task planner
 * properties, as the result step of a planned task. The handle method picks the account to work
 * under and reads the action ID and ticket list. For each ticket it builds ReaStep field data, the
 * step text and extension arguments according to the kind of action: a signature, an appointment
 * or resubmission date, or an email with optional file attachments taken from the job results. It
 * then checks that the action is available for that ticket and applies it through the ticket
 * manipulator. Job results reach the message, time spent and attachment names through their meta
 * properties, and failures on single tickets are gathered and thrown together once the loop ends.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.signing.TicketSigningData;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.shared.TicketEmailSenderInformationCreator;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Apply an action to one or more tickets.
 * 
 */
public class ApplyActionToTicketAction extends ResultAction
{
   /**
    * Properties of the action definition, read on every call for the action ID, ticket IDs,
    * message, date, email and time spent settings.
    */
   private final Map<String, String> props;


   /**
    * Task whose execution supplies the owner account; getTaskExecution looks it up with this ID.
    */
   private GUID taskID;


   /**
    * Message key used when the signature data passes no signer check.
    */
   private static final String SIGNING_SIGNER_MISSING = "ApplyActionAction.signature.signer.missing";

   /**
    * Message key used when the signature JSON is absent or unparsable, or its image or value is
    * missing.
    */
   private static final String SIGNING_IMAGE_MISSING = "ApplyActionAction.signature.image.missing";

   /**
    * Message key for an internal action that the ticket does not offer, formatted with the action
    * name and ticket ID.
    */
   private static final String ACTION_NOT_AVAILABLE = "ApplyActionAction.notAvailable";

   private static final String ATTACHMENTS_PLUGIN_CLASS = "com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin";

   private static final String ATTACHMENTS_EXTENSION_DATA_CLASS = "com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData";


   /**
    * Creates a new ApplyActionToTicketAction task result action.
    *
    * @param definition the action definition
    * @param taskID the task GUID
    */
   public ApplyActionToTicketAction( ResultActionDefinition definition, GUID taskID )
   {
      // The property map is kept as returned and not copied, so handle sees it as it is at run
      // time.
      props = definition.getProperties();
      this.taskID = taskID;
   }


   /**
    * Runs the action once for all tickets, using the job results for placeholders and attachments.
    * An unparsable action ID aborts before any ticket is touched, while errors on single tickets
    * are collected so the remaining tickets are still processed.
    */
   @Override
   protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
   {
      setProgress( 0 );
      // Registers the task ID as additional ReaStep data (FIELD_TASKPLANNER_TASKID) while the
      // ticket loop runs. The resource is closed before progress is set to 100.
      try (WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData
         .create( ReaStepVO.FIELD_TASKPLANNER_TASKID, taskID ))
      {
         // if schedule owner is null only the current user (i.e. admin) should work
         // if the schedule owner is privileged (i.e. system) work with admin user account
         // else the operation shall be done with the schedule creator account
         UserAccountScope scope = null;
         try
         {
            TaskExecution ex = getTaskExecution();
            // Without a task execution, the owner falls back to the current account, which then
            // matches the check below and so opens no scope.
            GUID ownerId = ex != null ? ex.getOwnerId() : UserManager.getInstance().getCurrentUserAccountID();
            // A scope is opened only for a real owner that is neither the privileged account nor
            // already the current user. For example, an owner equal to the current user keeps the
            // current context and no switch happens.
            if( ownerId != null && !ownerId.equals( UserManager.PRIVILEGED_ACCOUNT_ID )
               && !ownerId.equals( UserManager.getInstance().getCurrentUserAccountID() ) )
            {
               scope = UserAccountScope.create( ownerId );
            }

            String actionToApply = props.get( "PROPERTY_ACTION_TO_APPLY" );
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric property.
            // This is outside the per-ticket try, so it ends handle, and the finally block still
            // closes any scope.
            Integer actionId = Integer.valueOf( actionToApply );
            List<Integer> ticketIds = HDPlaceholderUtils.getTicketIds( props.get( "Ticket ID" ) );
            // Collects one exception per failed ticket so that a single failure does not skip the
            // other tickets.
            List<Exception> toThrow = new ArrayList<>();
            for( Integer ticketId : ticketIds )
            {
               try
               {
                  TicketVO ticket;
                  try
                  {
                     ticket = TicketManager.getReader().getTicket( ticketId );
                  }
                  catch( AccessDeniedException e )
                  {
                     // A ticket the acting account may not read is only logged and skipped, and it
                     // adds nothing to the collected errors.
                     HDLogger.warn( "Access denied when reading ticket " + ticketId + " in ApplyActionToTicketAction: "
                        + e.getMessage() );
                     continue;
                  }

                  if( ticket == null )
                  {
                     HDLogger.warn( "ticket " + ticketId + " is null in ApplyAction TP." );
                     continue;
                  }

                  // An unknown action ID gives null, and then the ticket is silently left
                  // untouched.
                  ActionVO actionVO = ActionManager.getInstance().get( actionId );
                  if( actionVO != null )
                  {
                     GUID resourceID = ticket.getResourceID();
                     @Nonnull
                     MutableReaStepData mutableData = new MutableReaStepData();

                     @Nullable
                     ExtensionArguments extArgs = ExtensionArguments.create();
                     @Nonnull
                     ReaStepTextVO text;
                     // Signing actions use the signer as the description and an image tag built
                     // from the signature data as the text, instead of the configured message.
                     if( actionId == TicketSigningData.ACTION_ID ) // signing - get image and signer
                     {
                        TicketSigningData signingData = TicketSigningData.fromJson( props.get( "ticketsigningimage" ) );
                        if( signingData == null )
                        {
                           throw new TaskExecutionException( new IllegalArgumentException(
                              HelpDeskTaskPlannerServerPlugin.MSG.getMsg( SIGNING_IMAGE_MISSING ) ) );
                        }

                        // Every validation failure throws, and the surrounding catch records it
                        // for this ticket only. Only the default branch assigns text, so the
                        // compiler accepts text as definitely set.
                        switch( signingData.validateForApply() )
                        {
                           case MISSING_SIGNER:
                              throw new TaskExecutionException( new IllegalArgumentException(
                                 HelpDeskTaskPlannerServerPlugin.MSG.getMsg( SIGNING_SIGNER_MISSING ) ) );

                           case MISSING_IMAGE:
                           case MISSING_VALUE:
                              throw new TaskExecutionException( new IllegalArgumentException(
                                 HelpDeskTaskPlannerServerPlugin.MSG.getMsg( SIGNING_IMAGE_MISSING ) ) );
                           default:
                              mutableData.put( ReaStepVO.FIELD_DESC, signingData.getSigner() );
                              text = ReaStepTextVO.of( "<img src=\"" + signingData.getImage() + "\">", true );
                              signingData.putInto( extArgs );
                        }
                     }
                     else
                     {
                        // Message placeholders are resolved against the job results for every
                        // ticket, so each ticket gets the same resolved text.
                        String message = props.getOrDefault( "prop_message", "" );
                        message = resolveMessagePlaceholders( message, results );
                        text = ReaStepTextVO.of( message, true );
                     }


                     // The date branch is taken either by action ID or by the action's target
                     // status, so custom actions that lead to these statuses also get a date.
                     if( actionId == Actions.AKTION_TERMIN_VEREINBAREN || actionId == Actions.AKTION_WIEDERVORLEGEN
                        || actionVO.getStatusID() == Status.TERMINVEREINBART
                        || actionVO.getStatusID() == Status.WIEDERVORLAGE )
                     {
                        String dateValueToSet = props.getOrDefault( "dateValueToSet", "" )
                           .trim();

                        // An empty or non-numeric value throws NumberFormatException here, which
                        // is recorded as this ticket's error.
                        Long timePeriodInMinutes = Long.valueOf( dateValueToSet );

                        ExtensionArguments.ExtArg<Long> extargDate = ExtensionArguments.EXTARG_APPOINTMENT;
                        // With working hours enabled, the offset is counted in the working time of
                        // the ticket's resource. For example, 90 minutes is passed as 1.5 hours.
                        // If the ticket has no resource, no appointment argument is set.
                        if( Boolean.valueOf( props.get( "workingHours" ) ) )
                        {
                           if( resourceID != null )
                           {
                              int resID = HDUsersAndGroups.getResourceId( resourceID );
                              TimelineDataHandler timelineHandler = ServerPluginManager.getInstance()
                                 .getSingleInstance( TimelineDataHandler.class );
                              Date newDate = timelineHandler.calcMomentUsingResourceWorkingHours( new Date(),
                                 (double)timePeriodInMinutes / 60, resID );
                              extArgs.put( extargDate, newDate.getTime() );
                           }
                        }
                        else
                        {
                           // This is a plain wall-clock offset. For example, 90 minutes adds 90 ×
                           // 60 × 1000 = 5,400,000 ms to the current time.
                           extArgs.put( extargDate, System.currentTimeMillis() + (timePeriodInMinutes * 60 * 1000) );
                        }
                     }
                     else if( actionId == Actions.AKTION_EMAIL_SENDEN || actionVO.getStatusID() == Status.EMAIL_GESENDET )
                     {
                        String receiver = props.get( "prop_receiver" );
                        String subject = props.get( "prop_subject" );
                        GUID currentUser;
                        // The sender account is the task owner when known, otherwise the current
                        // account.
                        TaskExecution execution = getTaskExecution();
                        if( execution != null && execution.getOwnerId() != null )
                        {
                           currentUser = execution.getOwnerId();
                        }
                        else
                        {
                           currentUser = UserManager.getInstance().getCurrentUserAccountID();
                        }
                        UserAccount userAccount = UserManager.getInstance().getUserAccount( currentUser );
                        if( userAccount == null )
                        {
                           // A missing account is recorded as this ticket's error, and continue
                           // skips applying the action to it.
                           toThrow.add(
                              new TaskExecutionException( new IllegalStateException( "User null" ) ) );
                           continue;
                        }
                        List<TicketEmailSenderInformation> senderInformation = TicketEmailSenderInformationCreator
                           .getSenderInformation( userAccount, resourceID, ticket.getCategoryID(),
                              ticket.getEmailEingang() );
                        // Only the first sender entry is used as the incoming address. With no
                        // entries, that field is not set.
                        if( senderInformation.size() > 0 )
                        {
                           mutableData.put( ReaStepVO.FIELD_EMAIL_IN, senderInformation.get( 0 ).getEmail() );
                        }
                        mutableData.put( ReaStepVO.FIELD_EMAIL_AN, receiver );
                        // A blank subject leaves the description as the action would set it
                        // otherwise.
                        if( subject != null && !subject.isBlank() )
                        {
                           mutableData.put( ReaStepVO.FIELD_DESC, subject );
                        }
                        // Attachments are added only when requested and the attachments plugin is
                        // loaded. An empty result list adds no argument.
                        if( Boolean.parseBoolean( props.get( "prop_attach_files" ) ) && isAttachmentsActive() )
                        {
                           List<LargeContent> attachments = collectFileResultAttachments( results );

                           if( !attachments.isEmpty() )
                           {
                              extArgs.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS,
                                 new AddAttachmentsExtensionData( attachments ) );
                           }
                        }
                        // Marks the step as send-only for the email extension handling.
                        extArgs.put( ExtensionArguments.EXTARG_APPLY_ANSWER,
                           ExtensionArguments.AdditionalEmailAction.SEND_ONLY );
                     }
                     List<ActionVO> allPossibleActionsForTicket = TicketManager.getTicketActionChecker()
                        .getAllPossibleActionsForTicket( ticketId );

                     // The configured action object may differ from the entry the ticket offers.
                     // An entry with the same ID is preferred. If there is none, an internal
                     // action fails this ticket, while a non-internal one is applied as
                     // configured.
                     if( !allPossibleActionsForTicket.contains( actionVO ) )
                     {
                        // look for an available action with the same id
                        ActionVO replacement = allPossibleActionsForTicket.stream()
                           .filter( a -> a.getId() == actionId.intValue() )
                           .findFirst()
                           .orElse( null );
                        if( replacement != null )
                        {
                           actionVO = replacement;
                        }
                        else if( actionVO.isInternal() )
                        {
                           throw new IllegalStateException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg(
                              ACTION_NOT_AVAILABLE, actionVO.getDisplayValue(), ticketId ) );
                        }
                     }

                     // set processing time (time spent) if given
                     // it should not be used for the actions -12 and -22
                     String timeSpentValue = props.get( "timeSpent" );
                     // Time spent is skipped for the two action IDs named in the condition above,
                     // even when it is configured.
                     if( timeSpentValue != null && !timeSpentValue.trim().isEmpty()
                        && actionId != Actions.AKTION_KOMMENTAR && actionId != Actions.AKTION_EDIT_REASTEP_TEXT )
                     {
                        PlaceholderResolver timeSpentResolver = new PlaceholderResolver( timeSpentValue );
                        for( int i = 0; i < results.size(); i++ )
                        {
                           JobResultContainer container = results.get( i );
                           Map<String, String> metaData = container.getMetaProperties();
                           // The meta properties are copied so the resolver never changes the
                           // container's own map.
                           metaData = metaData == null ? new HashMap<>() : new HashMap<>( metaData );
                           timeSpentResolver.addMetaData( metaData );
                        }
                        String resolvedTimeSpentValue = timeSpentResolver.resolve();
                        try
                        {
                           // For example, "15" gives an effort of 15 and "-5" gives 0. Text that
                           // is not a number is logged, no processing time is set, and the action
                           // is still applied.
                           int timeSpentMinutes = Integer.valueOf( resolvedTimeSpentValue.trim() );
                           if( timeSpentMinutes > 0 )
                              mutableData.put( ReaStepVO.FIELD_PROCESSING_TIME,
                                 ProcessingTime.ofEffort( timeSpentMinutes ) );
                           else
                              mutableData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.ofEffort( 0 ) );
                        }
                        catch( NumberFormatException e )
                        {
                           HDLogger.error( e );
                        }
                     }


                     // Applies the action with the collected field data, text and extension
                     // arguments. Any exception here lands in toThrow for this ticket.
                     TicketManager.getManipulator()
                        .applyAction( ticketId, mutableData, text, actionVO, extArgs );
                  }
               }
               catch( Exception exc )
               {
                  toThrow.add( exc );
                  continue;
               }
            }
            if( toThrow.size() > 0 )
            {
               // All per-ticket errors are thrown as one combined exception only after every
               // ticket was tried.
               throw HDTaskPlannerUtils.combinedException( toThrow );
            }
         }
         finally
         {
            // The scope is closed even when handle fails, so the owner context never outlives this
            // call.
            if( scope != null )
            {
               scope.close();
            }
         }
      }

      setProgress( 100 );
   }

   /**
    * Builds one resolver from the message (null becomes empty) and feeds it the meta properties of
    * every result container in order. The job result text is read only when the message contains
    * the "[jobresult]" placeholder.
    */
   private String resolveMessagePlaceholders( @Nullable String message, List<JobResultContainer> results )
      throws TaskExecutionException
   {
      String resolvedMessage = message == null ? "" : message;
      PlaceholderResolver resolver = new PlaceholderResolver( resolvedMessage );
      boolean resolveJobResultPlaceholder = resolvedMessage.contains( "[jobresult]" );
      for( int i = 0; i < results.size(); i++ )
      {
         JobResultContainer container = results.get( i );
         Map<String, String> metaData = container.getMetaProperties();
         metaData = metaData == null ? new HashMap<>() : new HashMap<>( metaData );
         if( resolveJobResultPlaceholder )
         {
            addTextResultToMetaData( container, metaData );
         }
         resolver.addMetaData( metaData );
      }
      return resolver.resolve();
   }

   /**
    * Puts the text of the container's text results under "jobresult" in the given map. With
    * several text results the last one wins, and with none the key is set to an empty string so
    * the placeholder resolves to nothing.
    */
   private void addTextResultToMetaData( JobResultContainer container, Map<String, String> metaData )
      throws TaskExecutionException
   {
      for( TextResult result : container.getResults( ResultFlavor.TEXT ) )
      {
         try
         {
            metaData.put( "jobresult", result.getText() );
         }
         catch( IOException e )
         {
            // A read failure of a text result aborts the message resolution and fails the current
            // ticket.
            throw new TaskExecutionException( e );
         }
      }
      if( metaData.get( "jobresult" ) == null )
      {
         metaData.put( "jobresult", "" );
      }
   }

   /**
    * Turns every file result of every container into an attachment, named by the "filenameformat"
    * property, which defaults to "[filename]" when blank. The streams are opened here and stay
    * open inside the returned attachments.
    */
   private List<LargeContent> collectFileResultAttachments( List<JobResultContainer> results )
      throws TaskExecutionException
   {
      String filenameFormat = props.get( "filenameformat" );
      if( filenameFormat == null || filenameFormat.trim().isEmpty() )
      {
         filenameFormat = "[filename]";
      }

      ResultActionHelper helper = new ResultActionHelper();
      List<LargeContent> attachments = new ArrayList<>();
      List<InputStream> openedStreams = new ArrayList<>();

      for( int i = 0; i < results.size(); i++ )
      {
         JobResultContainer container = results.get( i );
         Map<String, String> metaData = container.getMetaProperties();

         for( FileResult result : container.getResults( ResultFlavor.FILE ) )
         {
            String fileName = helper.resolveFilenamePlaceholder( result.getFileName(), filenameFormat, metaData );

            try
            {
               // The stream is opened eagerly, and the provider below returns this same instance
               // on every call.
               InputStream fileContent = result.getFileContent();
               openedStreams.add( fileContent );
               long fileSize = result.getFileSize();
               LargeContent attachment = new LargeContent( new LargeContent.InputStreamProvider()
               {
                  @Override
                  public long getSize()
                  {
                     return fileSize;
                  }


                  @Override
                  public InputStream getStream()
                  {
                     return fileContent;
                  }
               } );
               attachment.setName( extractPlainFileName( fileName ) );
               attachment.setLastModified( System.currentTimeMillis() );
               attachment.setContentType( AttachmentType.Attachment );

               attachments.add( attachment );
            }
            catch( Exception e )
            {
               // On any failure, every stream opened so far, including those of earlier files, is
               // closed. Close errors are attached as suppressed exceptions before the failure is
               // rethrown.
               for( InputStream opened : openedStreams )
               {
                  if( opened != null )
                  {
                     try
                     {
                        opened.close();
                     }
                     catch( IOException closeException )
                     {
                        e.addSuppressed( closeException );
                     }
                  }
               }
               throw new TaskExecutionException( e );
            }
         }
      }

      return attachments;
   }

   /**
    * Reads the whole file result into memory. The try-with-resources closes the stream, and any
    * failure is wrapped in TaskExecutionException.
    */
   private byte[] readFileContent( FileResult result ) throws TaskExecutionException
   {
      try (InputStream in = result.getFileContent())
      {
         return in.readAllBytes();
      }
      catch( Exception e )
      {
         throw new TaskExecutionException( e );
      }
   }

   /**
    * Keeps only the part after the last slash or backslash, and uses "attachment" for a null or
    * blank name. For example, "out\sub\a.pdf" gives "a.pdf", while "dir/" ends with the separator
    * and is returned unchanged.
    */
   private String extractPlainFileName( String fileName )
   {
      if( fileName == null || fileName.isBlank() )
      {
         return "attachment";
      }

      int slash = fileName.lastIndexOf( '/' );
      int backslash = fileName.lastIndexOf( '\\' );
      int separator = Math.max( slash, backslash );

      if( separator >= 0 && separator + 1 < fileName.length() )
      {
         return fileName.substring( separator + 1 );
      }
      return fileName;
   }

   /**
    * Get the task execution object by using the task id during construction.
    * 
    * @return the task execution or null if not found
    */
   protected TaskExecution getTaskExecution()
   {
      // Returns null when the task planner has no execution for this task ID; the callers then
      // fall back to the current account.
      return TaskPlanner.getInstance().getTaskExecution( taskID );
   }


   /**
    * Check if the attachments plugin is loaded.
    *
    * @return true if the attachments plugin is loaded
    */
   protected boolean isAttachmentsActive()
   {
      // Checks the plugin by its ID "attachments"; the attachment step in handle runs only when
      // this returns true.
      return ServerPluginManager.getInstance()
         .isPluginLoaded( "attachments" );
   }
}
