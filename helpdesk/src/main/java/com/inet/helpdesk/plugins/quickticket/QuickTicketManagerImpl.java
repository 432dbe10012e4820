package com.inet.helpdesk.plugins.quickticket;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.EmbeddedImagesReferencePatcher;
import com.inet.helpdesk.plugins.quickticket.AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsExtensionData;
import com.inet.helpdesk.plugins.quickticket.ApplyQuickTicketActionExtensionFactory.ApplyQuickTicketActionExtensionData;
import com.inet.helpdesk.plugins.quickticket.CreateTicketWithQuickTicketExtensionFactory.CreateTicketWithQuickTicketExtensionData;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionDataVO;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableQuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketEventListener;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketException;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.eventlog.QuickTicketEventsForTemplateEventLog;
import com.inet.helpdesk.plugins.quickticket.eventlog.QuickTicketEventsForTicketEventLog;
import com.inet.helpdesk.plugins.quickticket.swing.shared.ConstrainedQuickTicketVO;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.id.GUID;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.thread.EventDispatcher;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link QuickTicketManager}.
 */
public class QuickTicketManagerImpl implements QuickTicketManager
{
  /**
   * Listener callbacks are always wrapped in try/catch by the callers, so one failing listener
   * does not stop the operation or the other listeners.
   */
  private final EventDispatcher<QuickTicketEventListener> dispatcher = new EventDispatcher<>();

  private final QuickTicketPersistence persistence;
  /**
   * Guards all folder reads and writes of this instance. Quick-ticket data itself is guarded by
   * the per-ID lock from getQuickTicketLock.
   */
  private final ReentrantReadWriteLock folderLock = new ReentrantReadWriteLock();

  public QuickTicketManagerImpl( QuickTicketPersistence persistence )
  {
    if( persistence == null )
      throw new IllegalArgumentException( "persistence must not be null" );
    this.persistence = persistence;
  }

  @Override
  public void registerListener( QuickTicketEventListener listener )
  {
    if( listener == null )
      throw new IllegalArgumentException( "listener must not be null" );
    dispatcher.registerListener( listener );
  }

  @Override
  public void unregisterListener( QuickTicketEventListener listener )
  {
    if( listener == null )
      throw new IllegalArgumentException( "listener must not be null" );
    dispatcher.unregisterListener( listener );
  }

  @Override
  public QuickTicketVO getQuickTicket( GUID quickTicketID )
  {
    QuickTicketVO.throwIfIdIsInvalid( quickTicketID );

    return persistence.load( quickTicketID );
  }

  @Override
  public List<GUID> getAllQuickTicketIDs()
  {
    return persistence.listAll();
  }

  @Override
  public List<GUID> getConstrainedQuickTicketIDs()
  {
    return persistence.listAll()
                      .stream()
                      .filter( id -> persistence.load( id ) instanceof ConstrainedQuickTicketVO )
                      .collect( Collectors.toList() );
  }

  /**
   * Validates the data, copies it, and then saves the quick-ticket and its attachments in one
   * transaction. If attachment creation or image conversion fails, the new quick-ticket is rolled
   * back. Logging and listener notification happen only after a successful commit.
   */
  @Override
  public GUID createQuickTicket( String quickTicketName,
                                 MutableTicketData ticketData,
                                 ExtensionArguments extArgs,
                                 List<MutableApplicableActionData> actionsData )
  {
    QuickTicketVO.throwIfNameIsInvalid( quickTicketName );
    QuickTicketVO.throwIfTicketOrActionsDataIsInvalid( ticketData, actionsData );
    throwIfContainsDeletedActions( actionsData );
    ApplicableQuickTicketVO.throwIfContainsUnsupportedActions( actionsData );
    ApplicableQuickTicketVO.throwIfContainsActionsInIncorrectOrder( actionsData );
    QuickTicketVO.throwIfContainsNonRelativeProcessingTime( actionsData );
    QuickTicketVO.throwIfContainsSendMailActionsWithoutExtData( actionsData );
    QuickTicketVO.throwIfExtArgsAreNull( extArgs );
    throwIfExtArgsForQuickTicketContainDataOfEmbeddedAttachments( extArgs );
    // A new quick-ticket has no attachments yet, so names of existing quick-ticket attachments
    // cannot be given. The argument is only written by replaceAttachmentsWithQuickTicketExtData
    // from the uploaded attachments.
    if( extArgs.containsExtArg( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES ) )
    {
      throw QuickTicketException.forIAE(
          QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.createQuickTicket.wrongExtensionArguments",
                                              AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES.getKey() ) );
    }
    // The same applies to each action's extension arguments.
    for( MutableApplicableActionData data : actionsData )
    {
      if( data.getExtensionArguments().containsExtArg( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES ) )
      {
        throw QuickTicketException.forIAE(
            QuickTicketServerPlugin.MSG.getMsg(
                                                "quickticketmanager.errormessage.createQuickTicket.wrongExtArgWithActionData",
                                                AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES
                                                                                                                    .getKey() ) );
      }
    }

    // create data to prevent modifications of the passed objects by the client
    // (e.g., providing data which is not supposed to be persisted)
    MutableTicketData ticketDataToUse = ticketData.copy();
    // The copies are changed later: attachment arguments are removed and name arguments put.
    // Without copying, the caller's objects would be changed.
    ExtensionArguments extArgsToUse = ExtensionArguments.copyOf( extArgs );
    // Each action is copied, because its extension arguments and step text are rewritten during
    // saving.
    List<MutableApplicableActionData> actionsDataToUse = copyActionsData( actionsData );

    // create a new ID for the quick-ticket
    GUID quickTicketID = GUID.generateNew();

    // save quick-ticket
    persistence.inTransaction( () -> {
      // replace attachments with extension arguments in order to not save the attachment binary data
      // and store the attachment data in order to later create them
      AttachmentsToAdd attachmentsToAdd = replaceAttachmentsWithQuickTicketExtData( null,
                                                                                    Collections.emptySet(),
                                                                                    extArgsToUse,
                                                                                    actionsDataToUse );

      // save the quick ticket with data which might contain references to embedded attachments
      persistence.saveNew( quickTicketID, quickTicketName, ticketDataToUse, extArgsToUse, actionsDataToUse );

      // add the attachments to the quick-ticket
      createQuickTicketAttachments( quickTicketID, attachmentsToAdd );

      // update references to the images
      boolean updatedRefsToNonExternalImages = updateReferencesToNonExternalImagesInActionsData( quickTicketID,
                                                                                                 actionsDataToUse,
                                                                                                 attachmentsToAdd );

      // extract external images from action steps, create attachments with them
      // and update references in step content accordingly
      boolean updatedRefsToExternalImages = convertExternalImagesToQuickTicketAttachmentsAndUpdateReferencesInActionsData(
                                                                                                                           quickTicketID,
                                                                                                                           actionsDataToUse );

      // The first save cannot be skipped: attachments are created under the quick-ticket's int ID,
      // which getIntID reads from persistence. The second save is only needed when references in
      // step text were rewritten afterwards.
      if( updatedRefsToNonExternalImages || updatedRefsToExternalImages )
      {
        // update quick-ticket in persistence if references where changed
        persistence.save( quickTicketID, quickTicketName, ticketDataToUse, extArgsToUse, actionsDataToUse );
      }

      // Transaction is required in order to rollback the already created/updated quick-ticket
      // if an exception occurs while determining the attachments from the external images.
      return null;
    } );

    // log event
    QuickTicketEventsForTemplateEventLog.QuickTicketCreated.log( quickTicketID, quickTicketName );

    // notify listeners
    QuickTicketVO quickTicket = persistence.load( quickTicketID );
    // Listeners get the freshly loaded quick-ticket, so they see the persisted state including
    // patched image references. Each callback is wrapped so a failing listener is only logged.
    dispatcher.dispatchEvent( lis -> {
      try
      {
        lis.quickTicketCreated( quickTicket );
      }
      catch( Exception ex )
      {
        HDLogger.error( ex );
      }
    } );

    return quickTicketID;
  }

  /**
   * Unlike createQuickTicket, extArgs is neither copied nor checked. Empty extension arguments are
   * handed to attachment extraction, so only action-level data is processed.
   */
  @Override
  public GUID createQuickTicketFromOldSwingClientData( String quickTicketName,
                                                       MutableTicketData ticketData,
                                                       ExtensionArguments extArgs,
                                                       List<MutableApplicableActionData> actionsData )
  {
    QuickTicketVO.throwIfNameIsInvalid( quickTicketName );
    QuickTicketVO.throwIfTicketOrActionsDataIsInvalidForConstrainedQuickTicket( ticketData, actionsData, false );
    QuickTicketVO.throwIfContainsNonRelativeProcessingTime( actionsData );
    // This rejection is only made when the attachments plugin is loaded.
    if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" )
        && actionsData.stream()
                      .anyMatch( e -> e.getExtensionArguments().containsExtArg( AttachmentsServerPlugin.EXTARG_ATTACHMENTS ) ) )
    {
      throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.createConstrained.attachmentNotSupported" ) );
    }

    if( actionsData.stream()
                   .anyMatch( e -> e.getExtensionArguments()
                                    .containsExtArg( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES ) ) )
    {
      throw QuickTicketException.forIAE(
          QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.createConstrained.actionDataWithAttachment",
                                              AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES.getKey() ) );
    }

    // create data to prevent modifications of the passed ticket data by the client (e.g., providing data which is not
    // supposed to be persisted)
    MutableTicketData ticketDataToUse = ticketData.copy();
    List<MutableApplicableActionData> actionsDataToUse = copyActionsData( actionsData );

    // create a new ID for the quick-ticket
    GUID quickTicketID = GUID.generateNew();

    // save quick-ticket
    persistence.inTransaction( () -> {
      // replace attachments with extension arguments in order to not save the attachment binary data
      // and store the attachment data in order to later create them
      AttachmentsToAdd attachmentsToAdd = replaceAttachmentsWithQuickTicketExtData( null,
                                                                                    Collections.emptySet(),
                                                                                    ExtensionArguments.create(),
                                                                                    actionsDataToUse );

      // save the quick ticket with data which might contain references to embedded attachments
      persistence.saveNew( quickTicketID, quickTicketName, ticketDataToUse, extArgs, actionsDataToUse );

      // add the attachments to the quick-ticket
      createQuickTicketAttachments( quickTicketID, attachmentsToAdd );

      // extract external images from action steps, create attachments with them
      // and update references in step content accordingly
      boolean embeddedAttachmentsAdded = convertExternalImagesToQuickTicketAttachmentsAndUpdateReferencesInActionsData(
                                                                                                                        quickTicketID,
                                                                                                                        actionsDataToUse );

      // Attachments in action data are rejected when the attachments plugin is loaded. So no
      // uploaded attachment names need patching, and only external image conversion can change
      // step text here.
      if( embeddedAttachmentsAdded )
      {
        // update quick-ticket in persistence if references where added
        persistence.save( quickTicketID, quickTicketName, ticketDataToUse, extArgs, actionsDataToUse );
      }

      // Transaction is required in order to rollback the already created/updated quick-ticket
      // if an exception occurs while determining the attachments from the external images.
      return null;
    } );

    // log event
    QuickTicketEventsForTemplateEventLog.QuickTicketCreated.log( quickTicketID, quickTicketName );

    // notify listeners
    QuickTicketVO quickTicket = persistence.load( quickTicketID );
    dispatcher.dispatchEvent( lis -> {
      try
      {
        lis.quickTicketCreated( quickTicket );
      }
      catch( Exception ex )
      {
        HDLogger.error( ex );
      }
    } );

    return quickTicketID;
  }

  /**
   * Validation of the actions runs before the lock is taken. Everything that depends on the
   * persisted quick-ticket runs while holding the lock.
   */
  @Override
  public void updateQuickTicket( QuickTicketVO updatedQuickTicket )
  {
    throwIfQuickTicketIsNull( updatedQuickTicket );
    List<ApplicableActionDataVO> actionsData = updatedQuickTicket.getActionsData();
    throwIfContainsDeletedActions( actionsData );
    ApplicableQuickTicketVO.throwIfContainsUnsupportedActions( actionsData );
    ApplicableQuickTicketVO.throwIfContainsActionsInIncorrectOrder( actionsData );

    // create data to prevent modifications of the passed objects by the client
    // (e.g., providing data which is not supposed to be persisted)
    List<MutableApplicableActionData> actionsDataToUse = actionsData.stream()
                                                                    .map( ApplicableActionDataVO::toMutable )
                                                                    .collect( Collectors.toList() );

    GUID quickTicketID = updatedQuickTicket.getID();
    String quickTicketName = updatedQuickTicket.getQuickTicketName();
    MutableTicketData ticketDataToUse = updatedQuickTicket.getTicketData();
    ExtensionArguments extArgsToUse = updatedQuickTicket.getExtensionArguments();
    throwIfExtArgsForQuickTicketContainDataOfEmbeddedAttachments( extArgsToUse );

    // three cases are handled:
    // - nothing changed, then no save is needed
    // - data of quick-ticket changed, then save
    // - quick-ticket needs repair, then save

    try( var lock = getQuickTicketLock( quickTicketID ) )
    {
      // Loading inside the per-quick-ticket lock serialises this with other updates, deletes and
      // applies of the same quick-ticket.
      QuickTicketVO quickTicket = persistence.load( quickTicketID );
      throwIfQuickTicketDoesNotExist( quickTicket, quickTicketID );
      // Nothing is saved, logged or dispatched when the data is unchanged and no repair is needed.
      // The comparison happens under the lock against the current persisted state.
      if( quickTicket.equals( updatedQuickTicket ) && !quickTicket.needsRepair() )
        return;

      // check that the data in the extension argument to add non-embedded attachments matches the actual quick-ticket attachments
      throwIfNamesOfNonEmbeddedAttachmentsDoNotMatchExistingQuickTicketAttachments( quickTicketID,
                                                                                    extArgsToUse,
                                                                                    actionsDataToUse );

      // The order inside this transaction matters. Unreferenced names are computed first, from the
      // still persisted state. They are freed so new uploads may reuse them. The first save strips
      // the binary data. Old attachments are deleted before new ones are created, so a reused name
      // is free again when it is created. Only then can references be patched and external images
      // converted, which may need a second save.
      persistence.inTransaction( () -> {
        // find attachments of the quick-ticket which are not referenced anymore by any embedded image or extension argument
        Set<String> attachmentsToDelete = findNamesOfQuickTicketAttachmentsWhichAreNoLongerReferenced( quickTicket,
                                                                                                      extArgsToUse,
                                                                                                      actionsDataToUse );

        // replace attachments with extension arguments in order to not save the attachment binary data
        // and store the attachment data in order to later create them
        AttachmentsToAdd attachmentsToAdd = replaceAttachmentsWithQuickTicketExtData( quickTicketID,
                                                                                      attachmentsToDelete,
                                                                                      extArgsToUse,
                                                                                      actionsDataToUse );

        // save the quick ticket with data which might contain references to embedded attachments
        persistence.save( quickTicketID, quickTicketName, ticketDataToUse, extArgsToUse, actionsDataToUse );

        // delete attachments which are no longer referenced
        deleteQuickTicketAttachments( quickTicketID, attachmentsToDelete );

        // add the attachments of the quick-ticket
        createQuickTicketAttachments( quickTicketID, attachmentsToAdd );

        // update references to the images
        boolean updatedRefsToNonExternalImages = updateReferencesToNonExternalImagesInActionsData( quickTicketID,
                                                                                                   actionsDataToUse,
                                                                                                   attachmentsToAdd );

        // extract external images from action steps, create attachments with them
        // and update references in step content accordingly
        boolean updatedRefsToExternalImages = convertExternalImagesToQuickTicketAttachmentsAndUpdateReferencesInActionsData(
                                                                                                                             quickTicketID,
                                                                                                                             actionsDataToUse );

        if( updatedRefsToNonExternalImages || updatedRefsToExternalImages )
        {
          // update quick-ticket in persistence if references where changed
          persistence.save( quickTicketID, quickTicketName, ticketDataToUse, extArgsToUse, actionsDataToUse );
        }

        return null;
      } );

      // create log entry, with the old name if the name changed
      if( Objects.equals( quickTicket.getQuickTicketName(), quickTicketName ) )
        QuickTicketEventsForTemplateEventLog.QuickTicketUpdated.log( quickTicketID, quickTicketName );
      else
        QuickTicketEventsForTemplateEventLog.QuickTicketUpdated.log( quickTicketID, quickTicketName, quickTicket.getQuickTicketName() );

      // notify listeners
      QuickTicketVO quickTicketAfter = persistence.load( quickTicketID );
      // Listeners receive both the state loaded before the update and the state loaded after it.
      dispatcher.dispatchEvent( lis -> {
        try
        {
          lis.quickTicketUpdated( quickTicket, quickTicketAfter );
        }
        catch( Exception ex )
        {
          HDLogger.error( ex );
        }
      } );
    }
  }

  /**
   * Checks if the names of the non-embedded attachments given in the extension arguments of the updated quick-ticket
   * match the ones of the existing quick-ticket attachments. If not, an exception is thrown.
   *
   * @param quickTicketID ID of the quick-ticket, never null
   * @param updatedQtExtArgs extension arguments of the updated quick-ticket, never null
   * @param updatedActionsData actions data of the updated quick-ticket, never null
   */
  private void throwIfNamesOfNonEmbeddedAttachmentsDoNotMatchExistingQuickTicketAttachments(
                                                                                             GUID quickTicketID,
                                                                                             ExtensionArguments updatedQtExtArgs,
                                                                                             List<? extends ApplicableActionData> updatedActionsData )
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();

    // Without the attachments plugin nothing is checked.
    if( !spm.isPluginLoaded( "attachments" ) )
      return;

    // collect the names of the non-embedded attachments declared in the updated quick-ticket attachment extension arguments
    List<String> attNamesToCheck = new ArrayList<>();
    AddQuickTicketAttachmentsExtensionData qtExtData = updatedQtExtArgs.get(
                                                                                                                     AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
    if( qtExtData != null )
    {
      attNamesToCheck.addAll( qtExtData.getAttachmentNames() );
    }

    for( ApplicableActionData data : updatedActionsData )
    {
      AddQuickTicketAttachmentsExtensionData extData = data.getExtensionArguments()
                                                                                                   .get( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
      if( extData != null )
      {
        attNamesToCheck.addAll( extData.getAttachmentNames() );
      }
    }

    // When no names are declared there is nothing to match, so no query is made.
    if( attNamesToCheck.isEmpty() )
      return;

    // determine the names of the actual attachments of the quick-ticket
    try
    {
      int intID = persistence.getIntID( quickTicketID );
      AttachmentService attService = spm.getSingleInstance( AttachmentService.class );

      // get the attachment names of the quick-ticket attachments
      Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForQT = attService.getFullAttachmentDataFor( AttachmentOwnerType.QuickTicketAttachment,
                                                                                                           Collections.singletonList( intID ) );
      // The names of the stored attachments are the file names of the attachment rows owned by
      // this quick-ticket.
      List<String> qtAttNames = fullAttachmentDataForQT.keySet().stream().map( AttachmentRow::getFileName ).collect( Collectors.toList() );

      // check if removing the names of the actual quick-ticket attachments results in an empty list
      attNamesToCheck.removeAll( qtAttNames );
      if( !attNamesToCheck.isEmpty() )
        throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.nonEmbeddedAttachmentsDoNotMatch",
                                                                               attNamesToCheck ) );
    }
    catch( SQLException ex )
    {
      // SQL errors are rethrown unchecked with the SQL execution error code.
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Determines the names of attachments which are no longer referenced by an existing quick-ticket which is updated.
   * <p>
   * This method can only be called while being in a transaction.
   *
   * @param actualData data of the (possibly broken) quick-ticket which is currently persisted, never null
   * @param updatedQtExtArgs extension arguments of the updated quick-ticket, never null
   * @param updatedActionsData actions data of the updated quick-ticket, never null
   * @return set of attachment names which can be deleted, never null
   */
  private Set<String> findNamesOfQuickTicketAttachmentsWhichAreNoLongerReferenced( QuickTicketVO actualData,
                                                                                   ExtensionArguments updatedQtExtArgs,
                                                                                   List<MutableApplicableActionData> updatedActionsData )
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();

    if( !spm.isPluginLoaded( "attachments" ) )
      return Collections.emptySet();

    // The int ID comes from the persisted quick-ticket, because attachments are stored per int ID.
    int intID = persistence.getIntID( actualData.getID() );
    ExternalImageAttachmentAdder externalImageAttAdder = spm.getSingleInstance( ExternalImageAttachmentAdder.class );

    // collect the names of the attachments declared in the attachment extension arguments and in the action step content
    // (current element of the quick-ticket in the persistence)
    Set<String> attachmentNamesFromDefinition = new HashSet<>();
    AddQuickTicketAttachmentsExtensionData qtExtData = actualData.getExtensionArguments()
                                                                                                         .get( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
    if( qtExtData != null )
      attachmentNamesFromDefinition.addAll( qtExtData.getAttachmentNames() );
    for( ApplicableActionDataVO data : actualData.getActionsData() )
    {
      AddQuickTicketAttachmentsExtensionData extData = data.getExtensionArguments()
                                                                                                   .get( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
      if( extData != null )
        attachmentNamesFromDefinition.addAll( extData.getAttachmentNames() );

      ReaStepTextVO reaStepText = data.getReaStepText();
      // Only non-empty HTML step text can contain image references, so other steps are skipped.
      if( reaStepText != null && !reaStepText.getText().isEmpty() && reaStepText.hasHtmlContent() )
      {
        Set<String> namesOfReferencedAttachments = externalImageAttAdder.findNamesOfReferencedAttachments( AttachmentOwnerType.QuickTicketAttachment,
                                                                                                          intID,
                                                                                                          -1,
                                                                                                          reaStepText.getText() );
        attachmentNamesFromDefinition.addAll( namesOfReferencedAttachments );
      }
    }

    // collect the names of the attachments declared in the attachment extension arguments and in the action step content
    // (updated element of the quick-ticket)
    Set<String> attachmentNamesFromUpdatedActionsData = new HashSet<>();
    AddQuickTicketAttachmentsExtensionData updatedQtExtData = updatedQtExtArgs.get(
                                                                                                                           AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
    if( updatedQtExtData != null )
      attachmentNamesFromUpdatedActionsData.addAll( updatedQtExtData.getAttachmentNames() );
    for( MutableApplicableActionData data : updatedActionsData )
    {
      AddQuickTicketAttachmentsExtensionData extData = data.getExtensionArguments()
                                                                                                   .get( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
      if( extData != null )
        attachmentNamesFromUpdatedActionsData.addAll( extData.getAttachmentNames() );

      ReaStepTextVO reaStepText = data.getReaStepText();
      if( reaStepText != null && !reaStepText.getText().isEmpty() && reaStepText.hasHtmlContent() )
      {
        Set<String> namesOfReferencedAttachments = externalImageAttAdder.findNamesOfReferencedAttachments( AttachmentOwnerType.QuickTicketAttachment,
                                                                                                          intID,
                                                                                                          -1,
                                                                                                          reaStepText.getText() );
        attachmentNamesFromUpdatedActionsData.addAll( namesOfReferencedAttachments );
      }
    }

    // return a set which contains the names of the attachments which can be deleted
    Set<String> attachmentsWhichAreNoLongerReferenced = new HashSet<>( attachmentNamesFromDefinition );
    attachmentsWhichAreNoLongerReferenced.removeAll( attachmentNamesFromUpdatedActionsData );

    return attachmentsWhichAreNoLongerReferenced;
  }

  @Override
  public void deleteQuickTicket( GUID quickTicketID )
  {
    QuickTicketVO.throwIfIdIsInvalid( quickTicketID );

    try( var lock = getQuickTicketLock( quickTicketID ) )
    {
      QuickTicketVO quickTicket = persistence.load( quickTicketID );
      // Deleting an unknown quick-ticket is a silent no-op without a log entry or event.
      if( quickTicket == null )
        return;
      // The int ID is read before the quick-ticket row is deleted, because attachment removal
      // afterwards is keyed by it.
      int quickTicketIntID = persistence.getIntID( quickTicketID );
      persistence.delete( quickTicketID );

      // Attachment removal is outside any transaction. A failure there does not undo the deletion;
      // it is only logged, and the event log and listeners still run.
      try
      {
        deleteAllQuickTicketAttachments( quickTicketIntID );
      }
      catch( Exception ex )
      {
        HDLogger.error( "Error occurred while removing attachments of already deleted Quick-Ticket. "
                        + "It is recommended to visit maintenance in order to manually remove unreferenced "
                        + "attachment files and attachments with missing files." );
        HDLogger.error( ex );
      }

      QuickTicketEventsForTemplateEventLog.QuickTicketDeleted.log( quickTicketID, quickTicket.getQuickTicketName() );

      // notify listeners
      dispatcher.dispatchEvent( lis -> {
        try
        {
          lis.quickTicketDeleted( quickTicket );
        }
        catch( Exception ex )
        {
          HDLogger.error( ex );
        }
      } );
    }
  }

  @Override
  public int createNewTicketWithQuickTicket( ApplicableQuickTicketVO customizedQuickTicket )
  {
    throwIfApplicableQuickTicketIsNull( customizedQuickTicket );
    List<ApplicableActionDataVO> actionsData = customizedQuickTicket.getActionsData();
    throwIfContainsDeletedActions( actionsData );

    // use data from the "Edit step text" action in the new ticket, if the corresponding data exists
    ReaStepTextVO ticketText = ReaStepTextVO.empty();
    ExtensionArguments extensionArguments = ExtensionArguments.create();
    // Only the first action is considered. When it is the action looked up with -22, its step
    // text, if not null, becomes the ticket text. Its extension arguments object is used for the
    // create call, so the puts below add entries to that same object.
    if( !actionsData.isEmpty() )
    {
      String editStepTextUniqueActionID = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ).getUniqueID();
      ApplicableActionDataVO firstActionData = actionsData.get( 0 );
      if( Objects.equals( firstActionData.getUniqueActionID(), editStepTextUniqueActionID ) )
      {
        if( firstActionData.getReaStepText() != null )
          ticketText = firstActionData.getReaStepText();
        extensionArguments = firstActionData.getExtensionArguments();
      }
    }

    // embedded images are not allowed in the attachments of the quick-ticket itself
    throwIfExtArgsForQuickTicketContainDataOfEmbeddedAttachments( customizedQuickTicket.getExtensionArguments() );

    MutableTicketData ticketData = customizedQuickTicket.getTicketData();
    // no incoming email address is passed on ticket creation
    String emailEingang = null;
    GUID quickTicketID = customizedQuickTicket.getID();

    try( var lock = getQuickTicketLock( quickTicketID ) )
    {
      QuickTicketVO quickTicket = persistence.load( quickTicketID );
      throwIfQuickTicketDoesNotExist( quickTicket, quickTicketID );
      // The customized actions are compared with the persisted ones, so only removals of actions
      // are accepted, not additions or reordering.
      throwIfActionsDataContainsForbiddenModifications( quickTicket, customizedQuickTicket.getActionsData() );
      throwIfTicketOwnerIsDeactivated( ticketData );

      // check that the data in the extension argument to add non-embedded attachments matches the actual quick-ticket attachments
      throwIfNamesOfNonEmbeddedAttachmentsDoNotMatchExistingQuickTicketAttachments( quickTicketID,
                                                                                    customizedQuickTicket.getExtensionArguments(),
                                                                                    actionsData );

      int quickTicketIntID = persistence.getIntID( quickTicketID );
      // The extension data carries the int ID, the persisted name and the whole customized
      // quick-ticket for the ticket creation.
      CreateTicketWithQuickTicketExtensionData extData = new CreateTicketWithQuickTicketExtensionData( quickTicketIntID,
                                                                                                       quickTicket.getQuickTicketName(),
                                                                                                       customizedQuickTicket );

      extensionArguments.put( CreateTicketWithQuickTicketExtensionFactory.EXTARG_CREATE_TICKET_WITH_QT, extData );
      extensionArguments.put( ExtensionArguments.EXTARG_DISPATCH_NOW, ExtensionArguments.DispatchNow.NOT );
      // The ticket is created while the quick-ticket lock is still held. The quick-ticket
      // therefore cannot be updated or deleted between validation and creation.
      TicketVO ticket = TicketManager.getManipulator().createTicket( ticketText, ticketData, emailEingang, extensionArguments );
      int ticketID = ticket.getID();

      // log event
      QuickTicketEventsForTicketEventLog.QuickTicketApplied.log( quickTicketID,
                                                                 quickTicket.getQuickTicketName(),
                                                                 ticketID );

      // notify listeners
      dispatcher.dispatchEvent( lis -> {
        try
        {
          lis.quickTicketApplied( ticketID, customizedQuickTicket );
        }
        catch( Exception ex )
        {
          HDLogger.error( ex );
        }
      } );

      return ticketID;
    }
  }

  @Override
  public void applyQuickTicket( int ticketID, ApplicableQuickTicketVO customizedQuickTicket )
  {
    throwIfApplicableQuickTicketIsNull( customizedQuickTicket );
    List<ApplicableActionDataVO> actionsData = customizedQuickTicket.getActionsData();
    throwIfContainsDeletedActions( actionsData );

    // create data to prevent modifications of the passed objects by the client
    // (e.g., providing data which is not supposed to be persisted)
    List<MutableApplicableActionData> actionsDataToUse = actionsData.stream()
                                                                    .map( ApplicableActionDataVO::toMutable )
                                                                    .collect( Collectors.toList() );

    GUID quickTicketID = customizedQuickTicket.getID();
    MutableTicketData ticketData = customizedQuickTicket.getTicketData();
    ExtensionArguments qtExtArgs = customizedQuickTicket.getExtensionArguments();
    throwIfExtArgsForQuickTicketContainDataOfEmbeddedAttachments( qtExtArgs );

    try( var lock = getQuickTicketLock( quickTicketID ) )
    {
      QuickTicketVO quickTicket = persistence.load( quickTicketID );
      throwIfQuickTicketDoesNotExist( quickTicket, quickTicketID );
      throwIfActionsDataContainsForbiddenModifications( quickTicket, actionsDataToUse );
      throwIfTicketOwnerIsDeactivated( ticketData );

      // check that the ticket exists
      TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketID );
      // The system reader is used, so existence is checked independently of the current user's
      // view.
      if( ticket == null )
        throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.ticketDoesNotExist",
                                                                               ticketID ) );

      // check that the data in the extension argument to add non-embedded attachments matches the actual quick-ticket attachments
      throwIfNamesOfNonEmbeddedAttachmentsDoNotMatchExistingQuickTicketAttachments( quickTicketID,
                                                                                    customizedQuickTicket.getExtensionArguments(),
                                                                                    actionsDataToUse );

      int quickTicketIntID = persistence.getIntID( quickTicketID );
      MutableReaStepData reaStepData = new MutableReaStepData();
      // The step that applies the quick-ticket is described with the persisted quick-ticket name.
      reaStepData.put( ReaStepVO.FIELD_DESC, quickTicket.getQuickTicketName() );
      // The action looked up with -33 is excluded from the actions offered for quick-tickets, see
      // getUnfilteredActionsAvailableForQuickTickets.
      ActionVO action = ActionManager.getInstance().get( Actions.AKTION_QUICK_TICKET_ANWENDEN );
      // qtExtArgs is the extension arguments object of the passed quick-ticket, so this put adds
      // the entry to it.
      qtExtArgs.put( ApplyQuickTicketActionExtensionFactory.EXTARG_APPLY_QUICK_TICKET_DATA,
                     new ApplyQuickTicketActionExtensionData( quickTicket.getID(),
                                                              quickTicketIntID,
                                                              ticketData,
                                                              actionsDataToUse ) );
      TicketManager.getManipulator().applyAction( ticketID, reaStepData, ReaStepTextVO.empty(), action, qtExtArgs );

      // log event
      QuickTicketEventsForTicketEventLog.QuickTicketApplied.log( quickTicketID,
                                                                 quickTicket.getQuickTicketName(),
                                                                 ticketID );

      // notify listeners
      dispatcher.dispatchEvent( lis -> {
        try
        {
          lis.quickTicketApplied( ticketID, customizedQuickTicket );
        }
        catch( Exception ex )
        {
          HDLogger.error( ex );
        }
      } );
    }
  }

  /**
   * Checks if the new actions data contains forbidden modifications like added actions in comparison to the persisted
   * actions data. If a modification is found, an exception is thrown.
   * <p>
   * This check is used when applying a quick-ticket in order to ensure that agents do not modify the content which was
   * reviewed by admins. Remark: With the check the content of the steps is not checked.
   *
   * @param quickTicket persisted quick-ticket, never null
   * @param actionsData actions data which were passed to "applyQuickTicket()", never null
   */
  private void throwIfActionsDataContainsForbiddenModifications( QuickTicketVO quickTicket,
                                                                 List<? extends ApplicableActionData> actionsData )
  {
    String editTextActionUniqueID = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ).getUniqueID();

    List<ApplicableActionDataVO> originalActionsData = quickTicket.getActionsData();
    // A leading action from -22 is dropped from both lists before comparing. Its presence or
    // absence at the first position therefore never counts as a modification.
    if( !originalActionsData.isEmpty() )
    {
      String firstActionUniqueID = originalActionsData.get( 0 ).getUniqueActionID();
      if( Objects.equals( editTextActionUniqueID, firstActionUniqueID ) )
        originalActionsData = originalActionsData.subList( 1, originalActionsData.size() );
    }

    if( !actionsData.isEmpty() )
    {
      String firstActionUniqueID = actionsData.get( 0 ).getUniqueActionID();
      if( Objects.equals( editTextActionUniqueID, firstActionUniqueID ) )
        actionsData = actionsData.subList( 1, actionsData.size() );
    }

    // More entries than the original can never be a subsequence of it, so this is rejected before
    // the other checks.
    if( actionsData.size() > originalActionsData.size() )
    {
      throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.actionsDataContainsForbiddenModifications.toMuchEntries" ) );
    }

    Set<String> originalUniqueActionIDs = originalActionsData.stream()
                                                             .map( ApplicableActionData::getUniqueActionID )
                                                             .collect( Collectors.toSet() );
    Set<String> uniqueActionIDs = actionsData.stream()
                                             .map( ApplicableActionData::getUniqueActionID )
                                             .collect( Collectors.toSet() );
    // IDs not present at all in the original list are reported separately from a wrong order.
    uniqueActionIDs.removeAll( originalUniqueActionIDs );
    if( !uniqueActionIDs.isEmpty() )
      throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.actionsDataContainsForbiddenModifications.wrongEntries" ) );

    List<String> originalOrderOfUniqueActionIDs = originalActionsData.stream()
                                                                     .map( ApplicableActionData::getUniqueActionID )
                                                                     .collect( Collectors.toList() );
    List<String> orderOfUniqueActionIDs = actionsData.stream()
                                                     .map( ApplicableActionData::getUniqueActionID )
                                                     .collect( Collectors.toList() );
    // The check is a subsequence test: each ID must appear in the original list after the previous
    // match, and the iterator is never reset. With original [A, B, C], the lists [A, C] and [B]
    // pass, [C, A] fails because A is not found after C, and [A, A] fails because the second A
    // finds no further A.
    Iterator<String> originalOrder = originalOrderOfUniqueActionIDs.iterator();
    for( String nextUniqueActionID : orderOfUniqueActionIDs )
    {
      boolean found = false;
      while( originalOrder.hasNext() )
      {
        if( nextUniqueActionID.equals( originalOrder.next() ) )
        {
          found = true;
          break;
        }
      }
      if( !found )
        throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.actionsDataContainsForbiddenModifications.wrongOrder" ) );
    }
  }

  /**
   * Method which prepares the data which is frequently used in {@link createQuickTicket} and
   * {@link updateQuickTicket}:
   * <ul>
   * <li>Attachments which are declared in the extension arguments are removed from them; the names of attachments on
   * quick-ticket level and of non-embedded attachments on action level are stored in extension arguments which just
   * contain the names of the attachments (used for quick-tickets).</li>
   * <li>The attachments get unique names in case of conflicts.</li>
   * </ul>
   * <p>
   * The attachment extension arguments must be removed from the extension arguments because the binary data of the
   * attachments must not be saved to persistence. The data of the declared attachments stored in the returned instance
   * of {@link AttachmentsToAdd} is needed in order to create the attachments. This has to be done <b>after</b> saving
   * the quick-ticket to the persistence, because quick-tickets use the quick-ticket ID for attachments, which is not
   * given when providing quick-tickets to {@link #createQuickTicket(String, MutableTicketData, ExtensionArguments,
   * List)}.
   *
   * @param quickTicketID ID of the quick-ticket which is updated or <code>null</code> if no quick-ticket with the ID
   *          exists yet (this is the case if the quick-ticket is created)
   * @param noLongerReferencedAttNames set of attachment names which will not be used by the updated quick-ticket. Names
   *          in this collection may be reused when creating unique names for the new attachments. Never null.
   * @param qtExtArgs extension arguments of the quick-ticket, never null
   * @param actionsData actions data of the quick-ticket, never null
   * @return the attachments which has to be added to the new saved quick-ticket, never null
   * @throws SQLException if the current attachment names could not be determined
   */
  private AttachmentsToAdd replaceAttachmentsWithQuickTicketExtData( @Nullable GUID quickTicketID,
                                                                     Set<String> noLongerReferencedAttNames,
                                                                     ExtensionArguments qtExtArgs,
                                                                     List<MutableApplicableActionData> actionsData )
    throws SQLException
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();

    if( !spm.isPluginLoaded( "attachments" ) )
      return AttachmentsToAdd.createEmpty();

    // read the names of the attachments of the quick-ticket
    List<String> existingFileNames;
    if( quickTicketID != null )
    {
      AttachmentService attService = spm.getSingleInstance( AttachmentService.class );
      int intID = persistence.getIntID( quickTicketID );
      existingFileNames = attService.getFileNamesFromAttachments( AttachmentOwnerType.QuickTicketAttachment, intID, -1 );

      // remove the names of the attachments which will not be referenced anymore, so that their names can be re-used
      existingFileNames.removeAll( noLongerReferencedAttNames );
    }
    else
    {
      existingFileNames = new ArrayList<>();
    }

    // collect the data of the attachments added on quick-ticket level
    Map<String, LargeContent> qtAttachmentsToAdd = new HashMap<>();
    // remove() takes the upload out of the extension arguments, so the binary data is never
    // persisted with the quick-ticket. The data survives only in the returned AttachmentsToAdd.
    AddAttachmentsExtensionData qtAttExtData = qtExtArgs.remove( AttachmentsServerPlugin.EXTARG_ATTACHMENTS );
    if( qtAttExtData != null )
    {
      for( LargeContent data : qtAttExtData.getAttachments() )
      {
        // Every assigned name is added to existingFileNames, so later uploads in this call avoid
        // it. This applies to later quick-ticket attachments and to all action attachments,
        // because they share one namespace. For example, two uploads both named "img.png" get two
        // different unique names.
        String normalizedFileName = MailAttachmentUtilities.normalisiertenFileName( data.getName() );
        String uniqueFileName = AttachmentFilePathBuilder.getUniqueFileName( normalizedFileName, existingFileNames );
        qtAttachmentsToAdd.put( uniqueFileName, data );
        existingFileNames.add( uniqueFileName );
      }

      // add names of attachments to qt-extension-argument in order to mark the attachments as qt-att.
      Set<String> qtAttNames = new HashSet<>();
      qtAttNames.addAll( qtAttachmentsToAdd.keySet() );
      // New names are merged with names already stored in the argument instead of replacing them,
      // so attachments kept from earlier saves stay marked. The merge only happens when new
      // quick-ticket attachments were uploaded.
      if( qtExtArgs.containsExtArg( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES ) )
      {
        qtAttNames.addAll(
                           qtExtArgs.get(
                                                                                    AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES ).getAttachmentNames() );
      }
      qtExtArgs.put( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES,
                     new AddQuickTicketAttachmentsExtensionData( qtAttNames ) );
    }

    // collect the data of the attachments added on action level
    List<Map<String, LargeContent>> actionAttachmentsToAdd = new ArrayList<>();
    for( MutableApplicableActionData action : actionsData )
    {
      ExtensionArguments extArgs = action.getExtensionArguments();
      AddAttachmentsExtensionData attExtData = extArgs.remove( AttachmentsServerPlugin.EXTARG_ATTACHMENTS );
      // An empty map is still added so that the list index keeps matching the action index.
      // updateReferencesToNonExternalImagesInActionsData relies on that alignment.
      if( attExtData == null )
      {
        actionAttachmentsToAdd.add( Collections.emptyMap() );
        continue;
      }
      Map<String, LargeContent> attMap = new HashMap<>();
      for( LargeContent data : attExtData.getAttachments() )
      {
        String normalizedFileName = MailAttachmentUtilities.normalisiertenFileName( data.getName() );
        String uniqueFileName = AttachmentFilePathBuilder.getUniqueFileName( normalizedFileName, existingFileNames );
        attMap.put( uniqueFileName, data );
        existingFileNames.add( uniqueFileName );
      }
      actionAttachmentsToAdd.add( attMap );

      // add names of non-embedded attachments to qt-extension-argument in order to mark the attachments of the action as qt-att.
      Set<String> qtAttNames = attMap.entrySet()
                                     .stream()
                                     .filter( e -> !Objects.equals( AttachmentType.EmbeddedImage, e.getValue().getContentType() ) )
                                     .map( e -> e.getKey() )
                                     .collect( Collectors.toSet() );
      // An action with only embedded images gets no name argument added.
      if( !qtAttNames.isEmpty() )
      {
        if( extArgs.containsExtArg( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES ) )
        {
          qtAttNames.addAll(
                             extArgs.get(
                                                                                    AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES ).getAttachmentNames() );
        }
        extArgs.put( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES,
                     new AddQuickTicketAttachmentsExtensionData( qtAttNames ) );
      }
    }

    return AttachmentsToAdd.create( qtAttachmentsToAdd, actionAttachmentsToAdd );
  }

  /**
   * Method which prepares the data which is used in {@link createQuickTicket} and {@link updateQuickTicket}:
   * <ul>
   * <li>The references to embedded attachment in actions data are updated because the attachment names might have been
   * changed in order to prevent conflicts with existing attachments.</li>
   * </ul>
   * <p>
   * Before this method is called, the attachments must have been created, hence their restful path can be determined.
   *
   * @param quickTicketID ID of the new quick-ticket in which the data is saved into
   * @param actionsData actions data, never null
   * @param addedAttachments data of attachments which was added for the quick-ticket
   * @return true if any reference was updated
   * @throws SQLException if the current attachment names could not be determined
   */
  private boolean updateReferencesToNonExternalImagesInActionsData( GUID quickTicketID,
                                                                    List<MutableApplicableActionData> actionsData,
                                                                    AttachmentsToAdd addedAttachments )
    throws SQLException
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();

    if( !spm.isPluginLoaded( "attachments" ) )
      return false;

    // map from the attachment names to the restful path of the attachments
    int intID = persistence.getIntID( quickTicketID );
    AttachmentService attService = spm.getSingleInstance( AttachmentService.class );
    // Collectors.toMap throws on duplicate keys, so this relies on file names being unique within
    // one quick-ticket's attachments.
    Map<String, String> attNameToRestfulPath = attService.getFullAttachmentDataFor( AttachmentOwnerType.QuickTicketAttachment,
                                                                                    Collections.singletonList( intID ) )
                                                         .keySet()
                                                         .stream()
                                                         .collect( Collectors.toMap( AttachmentRow::getFileName,
                                                                                     row -> AttachmentFilePathBuilder.getRestfulPath( row.getAttachmentKey() ) ) );

    // replace the name of image attachments in the ReaStep text with the restful path
    boolean updatedReferences = false;
    for( int index = 0; index < actionsData.size(); index++ )
    {
      MutableApplicableActionData data = actionsData.get( index );
      ReaStepTextVO reaStepText = data.getReaStepText();
      if( reaStepText != null && reaStepText.hasHtmlContent() )
      {
        // The list holds one map per action in the same order as actionsData, because
        // replaceAttachmentsWithQuickTicketExtData adds an empty map for actions without
        // attachments. That keeps get( index ) aligned with the action at the same index.
        List<Map<String, LargeContent>> actionAttachments = addedAttachments.getActionAttachments();

        // get the names and restful paths of the attachments of the action step
        Map<String, String> attNameToRestfulPathForThisAction = new HashMap<>();
        for( var attData : actionAttachments.get( index ).entrySet() )
        {
          // in step content the embedded attachments are addressed by their original name
          String uniqueAttName = attData.getKey();
          // Step content refers to an uploaded image by its original name, while the attachment is
          // stored under its unique name. For example, an upload named "a.png" that was stored
          // under a different unique name because "a.png" already existed is still written as
          // "a.png" in the text. It is mapped to the restful path of the unique name.
          String originalName = attData.getValue().getName();
          String restfulPath = attNameToRestfulPath.get( uniqueAttName );
          attNameToRestfulPathForThisAction.put( originalName, restfulPath );
        }

        // change the name of the attachments inside the step content to the restful path
        String updatedText = EmbeddedImagesReferencePatcher.patchAttachmentNamesWithRestfulPaths( reaStepText.getText(),
                                                                                                  attNameToRestfulPathForThisAction );
        // The action data is only replaced when patching actually changed the text, so the caller
        // can skip the second save.
        if( !reaStepText.getText().equals( updatedText ) )
        {
          data.setReaStepText( ReaStepTextVO.of( updatedText, reaStepText.hasHtmlContent() ) );
          updatedReferences = true;
        }
      }
    }

    return updatedReferences;
  }

  /**
   * Method which prepares the data which is used in {@link createQuickTicket}, {@link updateQuickTicket} and
   * {@link createQuickTicketFromOldSwingClientData}:
   * <ul>
   * <li>External images in the HTML content of the action steps are converted to attachments of the quick-ticket and
   * the references in the step content are updated.</li>
   * </ul>
   *
   * @param quickTicketID ID of the quick-ticket in which the data is saved into
   * @param actionsData actions data, never null
   * @return true if any step content was changed
   */
  private boolean convertExternalImagesToQuickTicketAttachmentsAndUpdateReferencesInActionsData( GUID quickTicketID,
                                                                                                 List<MutableApplicableActionData> actionsData )
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();

    if( !spm.isPluginLoaded( "attachments" ) )
      return false;

    ExternalImageAttachmentAdder externalImageAttAdder = spm.getSingleInstance( ExternalImageAttachmentAdder.class );
    boolean attachmentsAdded = false;
    int intID = persistence.getIntID( quickTicketID );
    for( MutableApplicableActionData data : actionsData )
    {
      ReaStepTextVO reaStepText = data.getReaStepText();
      if( reaStepText != null && !reaStepText.getText().isEmpty() && reaStepText.hasHtmlContent() )
      {
        String updatedStepContent = externalImageAttAdder.convertExternalImagesToAttachments( AttachmentOwnerType.QuickTicketAttachment,
                                                                                              intID,
                                                                                              -1,
                                                                                              reaStepText.getText() );
        // A null result means no external image was converted in this step, so the text is left as
        // it is.
        if( updatedStepContent != null )
        {
          // Converted content is always HTML, so the flag is set to true.
          data.setReaStepText( ReaStepTextVO.of( updatedStepContent, true ) );
          attachmentsAdded = true;
        }
      }
    }

    return attachmentsAdded;
  }

  /**
   * Quick-ticket-level and action-level attachments are stored with the same owner type and the
   * same quick-ticket int ID. Only the name arguments tell them apart.
   */
  private void createQuickTicketAttachments( GUID quickTicketID, AttachmentsToAdd attachments )
    throws IOException
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // Nothing is created for an empty set or without the attachments plugin.
    if( attachments.isEmpty() || !spm.isPluginLoaded( "attachments" ) )
      return;

    int intID = persistence.getIntID( quickTicketID );
    AttachmentService attService = spm.getSingleInstance( AttachmentService.class );
    for( var entry : attachments.getQtAttachments().entrySet() )
    {
      String uniqueAttName = entry.getKey();
      LargeContent data = entry.getValue();
      attService.createAttachment( AttachmentOwnerType.QuickTicketAttachment, intID, -1, uniqueAttName, data );
    }
    for( Map<String, LargeContent> attToAdd : attachments.getActionAttachments() )
    {
      for( String uniqueAttName : attToAdd.keySet() )
      {
        LargeContent data = attToAdd.get( uniqueAttName );
        attService.createAttachment( AttachmentOwnerType.QuickTicketAttachment, intID, -1, uniqueAttName, data );
      }
    }
  }

  private void deleteAllQuickTicketAttachments( int quickTicketIntID )
    throws IOException, SQLException
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    if( !spm.isPluginLoaded( "attachments" ) )
      return;

    AttachmentService attService = spm.getSingleInstance( AttachmentService.class );
    List<String> allFileNames = attService.getFileNamesFromAttachments( AttachmentOwnerType.QuickTicketAttachment,
                                                                        quickTicketIntID,
                                                                        -1 );
    for( String fileName : allFileNames )
      attService.deleteAttachment( AttachmentOwnerType.QuickTicketAttachment, quickTicketIntID, -1, fileName );
  }

  private void deleteQuickTicketAttachments( GUID quickTicketID, Set<String> attachmentNames )
    throws IOException
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // An empty set skips the int ID lookup.
    if( attachmentNames.isEmpty() || !spm.isPluginLoaded( "attachments" ) )
      return;

    int quickTicketIntID = persistence.getIntID( quickTicketID );
    AttachmentService attService = spm.getSingleInstance( AttachmentService.class );
    for( String fileName : attachmentNames )
      attService.deleteAttachment( AttachmentOwnerType.QuickTicketAttachment, quickTicketIntID, -1, fileName );
  }

  /**
   * Each element is copied through its own copy(), so changes to the result never reach the
   * caller's actions.
   */
  private List<MutableApplicableActionData> copyActionsData( List<MutableApplicableActionData> actionsData )
  {
    List<MutableApplicableActionData> result = new ArrayList<>();
    for( MutableApplicableActionData data : actionsData )
    {
      result.add( data.copy() );
    }
    return result;
  }

  private void throwIfQuickTicketDoesNotExist( @Nullable QuickTicketVO quickTicket, @Nonnull GUID quickTicketID )
  {
    if( quickTicket == null )
    {
      throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.quickTicketDoesNotExist",
                                                                             quickTicketID ) );
    }
  }

  /**
   * The lock name is built from the quick-ticket ID, so all operations on one quick-ticket ask for
   * the same lock name.
   */
  private ServerLock getQuickTicketLock( GUID quickTicketID )
  {
    return ThreadUtils.getLock( "quickTicket" + quickTicketID.toString() );
  }

  @Override
  public GUID createFolder( @Nullable GUID parentID, String folderName, @Nullable List<UsersOrGroupsSelection.SelectedMember> folderPermission )
  {
    QuickTicketFolderVO.throwIfNameIsInvalid( folderName );

    try
    {
      folderLock.writeLock().lock();

      GUID folderID = GUID.generateNew();

      // A null parent is accepted without a check; only a given parent must exist.
      if( parentID != null )
      {
        QuickTicketFolderVO parent = persistence.loadFolder( parentID );
        throwIfFolderDoesNotExist( parent, parentID );
      }

      persistence.saveNewFolder( parentID, folderID, folderName, folderPermission );

      return folderID;
    }
    finally
    {
      folderLock.writeLock().unlock();
    }
  }

  @Override
  public void updateFolder( QuickTicketFolderVO updatedFolder )
  {
    if( updatedFolder == null )
      throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.updateFolder.missingFolder" ) );

    try
    {
      folderLock.writeLock().lock();

      GUID folderID = updatedFolder.getID();

      QuickTicketFolderVO folder = persistence.loadFolder( folderID );
      throwIfFolderDoesNotExist( folder, folderID );
      // An unchanged folder is not saved.
      if( folder.equals( updatedFolder ) )
        return;

      GUID parentID = updatedFolder.getParentID();
      if( parentID != null )
      {
        QuickTicketFolderVO parent = persistence.loadFolder( parentID );
        throwIfFolderDoesNotExist( parent, parentID );

        // a folder cannot be its own parent
        if( folderID.equals( parentID ) )
          throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.updateFolder.parentCannotSet" ) );

        // The path from the new parent up to the root is walked. If the moved folder appears on
        // it, the move would create a cycle. For example, with A containing B and B containing C,
        // moving A under C visits B and then A, so it is rejected. The direct self-parent case is
        // checked separately, because this loop starts at the parent's parent.
        QuickTicketFolderStructureVO folderStructure = persistence.loadFolderStructure();
        QuickTicketFolderStructureVO.NodeVO parentNode = folderStructure.find( parentID );
        while( parentNode.getParent() != null )
        {
          parentNode = parentNode.getParent();
          if( folderID.equals( parentNode.getFolder().getID() ) )
            throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.updateFolder.parentCannotSet" ) );
        }
      }

      List<UsersOrGroupsSelection.SelectedMember> folderPermission = updatedFolder.getFolderPermission();

      persistence.saveFolder( parentID, updatedFolder.getID(), updatedFolder.getFolderName(), folderPermission );
    }
    finally
    {
      folderLock.writeLock().unlock();
    }
  }

  @Override
  public void deleteFolder( GUID folderID )
  {
    QuickTicketFolderVO.throwIfIdIsInvalid( folderID );

    try
    {
      folderLock.writeLock().lock();

      QuickTicketFolderStructureVO folderStructure = persistence.loadFolderStructure();

      QuickTicketFolderStructureVO.NodeVO node = folderStructure.find( folderID );
      // Deleting an unknown folder is a silent no-op.
      if( node == null )
        return;

      // collectFolderIDs gives pre-order, parent before children, and reversing puts every
      // descendant before its ancestor. For example, A with children B (containing C) and D gives
      // [A, B, C, D], which reverses to [D, C, B, A].
      List<GUID> folderIDs = new ArrayList<>();
      collectFolderIDs( node, folderIDs );

      // start with the child folders, then the parent to keep the tree valid all the time
      Collections.reverse( folderIDs );

      // All folders of the subtree are deleted in one transaction, so either the whole subtree
      // goes or none of it.
      persistence.inTransaction( () -> {
        folderIDs.stream().forEach( id -> persistence.deleteFolder( id ) );
        return null;
      } );
    }
    finally
    {
      folderLock.writeLock().unlock();
    }
  }

  /**
   * Recursive pre-order collection: the node's own ID comes before those of its descendants.
   */
  private void collectFolderIDs( QuickTicketFolderStructureVO.NodeVO node, List<GUID> collectingParam )
  {
    collectingParam.add( node.getFolder().getID() );

    node.getChildren().stream().forEach( child -> collectFolderIDs( child, collectingParam ) );
  }

  @Override
  public void setFolder( GUID quickTicketID, @Nullable GUID folderID )
  {
    QuickTicketVO.throwIfIdIsInvalid( quickTicketID );

    try
    {
      // The write lock keeps the target folder from being deleted through this manager between the
      // existence check and the assignment.
      folderLock.writeLock().lock();

      QuickTicketVO quickTicket = persistence.load( quickTicketID );
      throwIfQuickTicketDoesNotExist( quickTicket, quickTicketID );

      if( folderID != null )
      {
        QuickTicketFolderVO folder = persistence.loadFolder( folderID );
        throwIfFolderDoesNotExist( folder, folderID );
      }

      persistence.setFolder( quickTicketID, folderID );
    }
    finally
    {
      folderLock.writeLock().unlock();
    }
  }

  @Override
  public QuickTicketFolderVO getFolder( GUID folderID )
  {
    QuickTicketFolderVO.throwIfIdIsInvalid( folderID );

    try
    {
      folderLock.readLock().lock();

      return persistence.loadFolder( folderID );
    }
    finally
    {
      folderLock.readLock().unlock();
    }
  }

  @Override
  public List<GUID> listQuickTicketsInFolder( GUID folderID )
  {
    QuickTicketFolderVO.throwIfIdIsInvalid( folderID );

    try
    {
      folderLock.readLock().lock();

      QuickTicketFolderVO folder = persistence.loadFolder( folderID );
      throwIfFolderDoesNotExist( folder, folderID );

      return persistence.listQuickTicketsInFolder( folderID );
    }
    finally
    {
      folderLock.readLock().unlock();
    }
  }

  @Override
  public List<GUID> listQuickTicketsUnassignedToFolders()
  {
    try
    {
      folderLock.readLock().lock();

      // null selects the quick-tickets without a folder.
      return persistence.listQuickTicketsInFolder( null );
    }
    finally
    {
      folderLock.readLock().unlock();
    }
  }

  @Override
  public QuickTicketFolderStructureVO getFolderStructure()
  {
    try
    {
      folderLock.readLock().lock();

      return persistence.loadFolderStructure();
    }
    finally
    {
      folderLock.readLock().unlock();
    }
  }

  private void throwIfQuickTicketIsNull( QuickTicketVO quickTicket )
  {
    if( quickTicket == null )
      throw QuickTicketException.forIAE( "data of quick-ticket must not be null" );
  }

  private void throwIfApplicableQuickTicketIsNull( ApplicableQuickTicketVO quickTicket )
  {
    if( quickTicket == null )
      throw QuickTicketException.forIAE( "data of quick-ticket must not be null" );
  }

  private void throwIfFolderDoesNotExist( @Nullable QuickTicketFolderVO folder, @Nonnull GUID folderID )
  {
    if( folder == null )
    {
      throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.folderDoesNotExist",
                                                                             folderID ) );
    }
  }

  private void throwIfContainsDeletedActions( List<? extends ApplicableActionData> actionsData )
  {
    // Only active actions count, so an action that was deleted after the quick-ticket was saved
    // fails here too.
    List<String> uniqueIDsOfAllActiveActions = ActionManager.getInstance()
                                                            .getAll( true )
                                                            .stream()
                                                            .map( ActionVO::getUniqueID )
                                                            .collect( Collectors.toList() );

    for( int index = 0; index < actionsData.size(); index++ )
    {
      ApplicableActionData data = actionsData.get( index );
      if( !uniqueIDsOfAllActiveActions.contains( data.getUniqueActionID() ) )
      {
        String msg = QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.deletedAction" );
        // The index of the first offending action is passed with the message, so the client can
        // locate it.
        throw QuickTicketException.forIAE( msg, index, "" );
      }
    }
  }

  /**
   * Only uploads on quick-ticket level are checked. Embedded images are allowed in action data,
   * where step text can reference them.
   */
  private void throwIfExtArgsForQuickTicketContainDataOfEmbeddedAttachments( ExtensionArguments extArgs )
  {
    if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
    {
      AddAttachmentsExtensionData attExtData = extArgs.get( AttachmentsServerPlugin.EXTARG_ATTACHMENTS );
      if( attExtData != null && attExtData.getAttachments().stream()
                                          .anyMatch( att -> Objects.equals( AttachmentType.EmbeddedImage,
                                                                            att.getContentType() ) ) )
      {
        throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.embeddedAttachmentNotSupported" ) );
      }
    }
  }

  /**
   * Only an existing, deactivated account is rejected. No owner or an unknown account ID passes.
   */
  private void throwIfTicketOwnerIsDeactivated( @Nonnull MutableTicketData ticketData )
  {
    GUID ticketOwnerID = ticketData.get( Tickets.FIELD_OWNER_GUID );
    if( ticketOwnerID != null )
    {
      UserAccount userAccount = UserManager.getInstance().getUserAccount( ticketOwnerID );
      if( userAccount != null && !userAccount.isActive() )
      {
        throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.deactivatedTicketOwnerAccount" ) );
      }
    }
  }

  /**
   * The unfiltered list is built first and then reduced to what the current user may use.
   */
  @Override
  public List<ActionVO> getActionsAvailableForQuickTickets()
  {
    List<ActionVO> availableActions = getUnfilteredActionsAvailableForQuickTickets();
    filterOutActionsThatCurrentUserCannotAccess( availableActions );
    return availableActions;
  }

  /**
   * Returns the actions which can be used in quick-tickets, without filtering out the actions which the current user
   * is not allowed to use.
   */
  public List<ActionVO> getUnfilteredActionsAvailableForQuickTickets()
  {
    List<ActionVO> availableActions = new ArrayList<>();
    for( ActionVO action : ActionManager.getInstance().getAll( true ) )
    {
      // Internal actions, actions with a deleted status and the -33 action are never offered.
      if( action.isInternal() || Status.isDeletedStatus( action.getStatusID() ) || action.getId() == Actions.AKTION_QUICK_TICKET_ANWENDEN )
      {
        // do not show internal or deleted actions and not the action to apply a quick-ticket
        continue;
      }

      switch( action.getId() )
      {
        case -36:
        case -34:
        case -13:
        case -12:
        case -7:
        case -2:
        case -1:
        case 7:
        case 8:
          // don't show these actions in the list of possible actions in a quick-ticket
          continue;
        default:
          availableActions.add( action );
      }
    }
    // -7 is skipped in the loop and appended once at the end, regardless of the internal and
    // deleted checks, so it is always the last entry.
    availableActions.add( ActionManager.getInstance().get( Actions.AKTION_EMAIL_SENDEN ) );
    return availableActions;
  }

  private void filterOutActionsThatCurrentUserCannotAccess( List<ActionVO> actions )
  {
    // Without a current user no action is available.
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    if( userAccount == null )
    {
      actions.clear();
      return;
    }
    // Only actions whose ID is in the user's effective allowed set are kept.
    Set<Integer> effectiveAllowedActionsForCurrentUser = TicketManager.getTicketActionChecker()
                                                                      .getEffectiveAllowedActionsForCurrentUser();
    actions.removeIf( action -> !effectiveAllowedActionsForCurrentUser.contains( action.getId() ) );
  }
}
