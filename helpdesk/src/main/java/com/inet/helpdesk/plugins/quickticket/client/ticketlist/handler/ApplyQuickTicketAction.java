/*
 * Handles a client call that applies a quick ticket to an existing ticket or creates a new ticket
 * from it. invoke reads the payload, takes the uploaded attachment data from the HTTP request, and
 * writes the submitted field values into a MutableTicketData through each registered field edit
 * definition. It then builds one action data entry per configured action. When there is inquiry
 * text or ticket-level attachment data, it puts an edit-step-text action at the front of that
 * list. Everything goes to QuickTicketManager, and a QuickTicketException becomes a client message
 * whose action index is corrected for the action that was put in front.
 */
package com.inet.helpdesk.plugins.quickticket.client.ticketlist.handler;

import com.inet.field.SelectOption;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableQuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketException;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.client.config.data.QuickTicketActionDescription;
import com.inet.helpdesk.plugins.quickticket.client.shared.QuickTicketHandlerUtils;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.data.ApplyQuickTicketActionRequest;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.data.ApplyQuickTicketActionResponse;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * performs the QuickTicket by applying it to a Ticket or by creating a new Ticket with it
 * 
 */
public class ApplyQuickTicketAction extends ServiceMethod<ApplyQuickTicketActionRequest, ApplyQuickTicketActionResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "quickticket.applyquickticketaction";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ApplyQuickTicketActionResponse invoke( HttpServletRequest req,
                                                HttpServletResponse resp,
                                                ApplyQuickTicketActionRequest payload ) throws IOException
  {
    // Declared outside the try so the catch block can read it. It is true only when the edit-text
    // action was put in front for an existing ticket, and the catch block then lowers the reported
    // action index by one.
    boolean editStepActionForInquiryTextAdded = false;
    try
    {
      // Stays null when replying to an existing ticket, so the response then carries null.
      Integer newTicketID = null;
      Integer ticketID = payload.getTicketID();
      Map<String, String> ticketValues = payload.getValues();
      GUID ownerId = payload.getOwnerId();
      List<QuickTicketActionDescription> actionValues = payload.getActionValues();

      QuickTicketManager quickTicketManager = ServerPluginManager.getInstance()
                                                                 .getSingleInstance(
                                                                                     QuickTicketManager.class );

      // May be null. Together with the ticket-level extension arguments, it decides whether the
      // edit-text action is put in front further down.
      ReaStepTextVO inquiryText = QuickTicketHandlerUtils.extractStepText( ticketValues );
      // Create attachment extArg
      ExtensionArguments qtAttachmentExtArg = ExtensionArguments.create();

      // Read once from the request and shared. Both the ticket-level attachments and every
      // action's attachments are matched against this same list.
      LinkedList<LargeContent> attachmentsData = QuickTicketHandlerUtils.extractAttachmentData( req );

      // put attachments into extArg for both cases: New or Reply Ticket
      if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
      {
        // put names of attachment files that already exist into extArg
        QuickTicketHandlerUtils.fillAttachmentNamesOfExistingAttachments( qtAttachmentExtArg,
                                                                          payload.getExistingAttachments() );

        // A null result means no uploaded data matched, and then no EXTARG_ATTACHMENTS entry is
        // added.
        List<LargeContent> attachmentsWithData = QuickTicketHandlerUtils.syncAttachmentDescriptionsWithAttachmentData( payload.getFieldAttachments(),
                                                                                                                       attachmentsData );
        if( attachmentsWithData != null )
        {
          qtAttachmentExtArg.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS,
                                  new AddAttachmentsExtensionData( attachmentsWithData ) );
        }
      }

      MutableTicketData ticketData = new MutableTicketData();
      // With a null or empty map, ticketData stays empty and the owner is not applied.
      if( ticketValues != null && !ticketValues.isEmpty() )
      {
        // set owner
        if( ownerId != null && !ticketValues.containsKey( Tickets.FIELD_OWNER_GUID.getKey() ) )
        {
          // The payload owner is used only when the form sent no owner value of its own. It is
          // stored as JSON of a SelectOption with the GUID as both key and label, so it has the
          // same shape as the other select values in the map.
          ticketValues.put( Tickets.FIELD_OWNER_GUID.getKey(), new Json().toJson( new SelectOption(
                                                                                                    ownerId.toString(),
                                                                                                    ownerId.toString() ) ) );
        }

        // Only definitions with an edit definition are kept. Each one then writes into ticketData
        // only if the map holds its field key.
        List<TicketFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance()
                                                                              .get( TicketFieldDefinition.class )
                                                                              .stream()
                                                                              .filter( tfd -> tfd.getEditDefinition() != null )
                                                                              .collect( Collectors.toList() );

        for( TicketFieldDefinition def : fieldDefinitions )
        {
          FieldEditDefinition editDefinition = def.getEditDefinition();
          if( editDefinition != null && ticketValues.containsKey( editDefinition.getFieldKey() ) )
          {
            try
            {
              editDefinition.updateTicketData( ticketData, ticketValues );
            }
            catch( Throwable t )
            {
              // Any failure aborts the whole request before QuickTicketManager is called. The
              // message is prefixed with the field's display name so the user can tell which field
              // failed.
              throw new ClientMessageException( def.getDisplayName() + ": " + t.getMessage() );
            }
          }
        }
      }

      List<MutableApplicableActionData> actionsData = new ArrayList<>();
      if( actionValues != null )
      {
        // Actions are processed in payload order, so their list positions match the user's action
        // list until the edit-text action is put at index 0.
        actionValues.forEach( av -> {
          HashMap<String, String> values = av.getActionValues();
          ActionDescription actionDescription = av.getActionDescription();
          try
          {
            MutableReaStepText stepText = MutableReaStepText.of( QuickTicketHandlerUtils.extractStepText( values ) );
            MutableReaStepData reaStepData = new MutableReaStepData();
            ExtensionArguments extensionArguments = ExtensionArguments.create();
            ActionVO actionVO = TicketManager.getTicketActionChecker()
                                             .getActionByUniqueID( actionDescription.getUid(), -1 );
            // Fills reaStepData, stepText and extensionArguments from the action's submitted
            // values, the looked-up action and its edit duration.
            ApplyActionRendererProvider.getInstance().prepareReastepActionData( reaStepData,
                                                                                stepText,
                                                                                extensionArguments,
                                                                                actionVO,
                                                                                values,
                                                                                req,
                                                                                av.getEditDuration(),
                                                                                null );

            // Add the QuickTicket attachments to the action data
            if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
            {
              // put names of attachment files that already exist into extArg
              QuickTicketHandlerUtils.fillAttachmentNamesOfExistingAttachments( extensionArguments,
                                                                                av.getExistingAttachments() );

              // Each action is matched against the same shared upload list as the ticket-level
              // attachments.
              List<LargeContent> attachmentsWithDataForStep = QuickTicketHandlerUtils.syncAttachmentDescriptionsWithAttachmentData( av.getAttachments(),
                                                                                                                                    attachmentsData );
              if( attachmentsWithDataForStep != null )
              {
                extensionArguments.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS,
                                        new AddAttachmentsExtensionData( attachmentsWithDataForStep ) );
              }
            }

            actionsData.add( new MutableApplicableActionData( actionDescription.getUid(),
                                                              reaStepData,
                                                              stepText.toVO(),
                                                              extensionArguments ) );
          }
          catch( Throwable t )
          {
            // Thrown inside the lambda, so ClientMessageException must be unchecked. It leaves
            // forEach and ends invoke, and no later action is processed.
            HDLogger.error( t );
            throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "quickticket.error.withaction",
                                                                                         actionDescription.getDisplayName(),
                                                                                         t.getMessage() ) );
          }
        } );
      }

      // The edit-text action is needed when there is new inquiry text, or when the ticket-level
      // extension arguments received any entry, either existing attachment names or new attachment
      // data.
      if( inquiryText != null || !qtAttachmentExtArg.getIncludedExtArgs().isEmpty() )
      {
        if( inquiryText != null && ticketID != null )
        {
          // When replying with new inquiry text, the ticket's current initial step text is read
          // and combined with the new text. If the ticket is not found, the new text is used
          // alone.
          TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketID );
          if( ticket != null )
          {
            ReaStepTextVO originalInquiryText = TicketManager.getReaderForSystem()
                                                             .getReaStepText( ticket.getInitialReaStepID() );
            inquiryText = ReaStepTextVO.concatenateOriginalInitialTextWithNewOne( inquiryText, originalInquiryText );
          }
        }
        // -22 is the id of the action that edits the step text
        String editStepTextActionUniqueID = ActionManager.getInstance()
                                                         .get( Actions.AKTION_EDIT_REASTEP_TEXT )
                                                         .getUniqueID();
        // Uses an empty step data. inquiryText is null here when only attachments triggered this
        // action, and the ticket-level attachment arguments travel with it.
        MutableApplicableActionData editInquiryTextActionData = new MutableApplicableActionData( editStepTextActionUniqueID,
                                                                                                 new MutableReaStepData(),
                                                                                                 inquiryText,
                                                                                                 qtAttachmentExtArg );
        // Placed first, so every configured action moves up one position in the list given to the
        // manager.
        actionsData.add( 0, editInquiryTextActionData );
        // Only replies get the index correction. For a new ticket, the reported index stays as the
        // manager gives it.
        if( ticketID != null )
        {
          // for reply tickets only
          editStepActionForInquiryTextAdded = true;
        }
      }

      if( ticketID != null )
      {
        // if there is a ticketID given, we want to reply this ticket
        ApplicableQuickTicketVO customizedQT = ApplicableQuickTicketVO.create( payload.getQuickTicketID(),
                                                                               ticketData,
                                                                               ExtensionArguments.create(),
                                                                               actionsData );
        // The quick-ticket-level extension arguments are new and empty, because attachments reach
        // the manager only through the action data built above.
        quickTicketManager.applyQuickTicket( ticketID, customizedQT );
      }
      else
      {
        // otherwise, a new ticket will be created
        String subject = ticketValues == null ? null : ticketValues.get( Tickets.FIELD_SUBJECT.getKey() );
        // A new ticket needs a non-empty subject or non-empty inquiry text. Otherwise the request
        // fails before anything is created.
        if( StringFunctions.isEmpty( subject ) && ( inquiryText == null || inquiryText.isEmpty() ) )
        {
          throw new ClientMessageException( Tickets.MSG.getMsg( "error.actionRequiresText" ) );
        }
        ApplicableQuickTicketVO customizedQT = ApplicableQuickTicketVO.create( payload.getQuickTicketID(),
                                                                               ticketData,
                                                                               ExtensionArguments.create(),
                                                                               actionsData );
        newTicketID = quickTicketManager.createNewTicketWithQuickTicket( customizedQT );
      }
      // Holds the created ticket's ID, or null after a reply.
      return new ApplyQuickTicketActionResponse( newTicketID );
    }
    catch( QuickTicketException qtae )
    {
      String message = qtae.getMessage();
      Throwable cause = qtae.getCause();
      // Failures caused by IllegalArgumentException are logged at debug level only. All other
      // causes are logged as errors.
      if( cause instanceof IllegalArgumentException )
      {
        HDLogger.debug( qtae );
      }
      else
      {
        HDLogger.error( qtae );
      }
      // The cause's message replaces the exception's own message when it is non-empty.
      if( cause != null && !StringFunctions.isEmpty( cause.getMessage() ) )
      {
        message = cause.getMessage();
      }
      Integer actionIndex = qtae.getActionIndex();
      if( actionIndex != null && editStepActionForInquiryTextAdded )
      {
        // Example: in a reply where the manager reports index 2, the list held the edit-text
        // action at 0 and configured actions at 1 and 2. Index 2 is therefore configured action 1,
        // and 1 is what gets reported.
        actionIndex = actionIndex - 1;
      }
      // Builds the final text from the failing action's display name, the corrected index and the
      // chosen message, and sends it to the client as a ClientMessageException.
      message = QuickTicketHandlerUtils.generateErrorMsgForAction( qtae.getActionDisplayName(),
                                                                   actionIndex,
                                                                   message );
      throw new ClientMessageException( message );
    }
  }
}
