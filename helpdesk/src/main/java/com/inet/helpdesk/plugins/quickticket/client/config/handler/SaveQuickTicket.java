/*
 * Saves a quickticket, either creating a new one or updating an existing one, from a client
 * request that carries field values, configured actions and uploaded attachments. The method first
 * rejects a name that is already used by another quickticket in the target folder. It then
 * converts the submitted field values into ticket data and builds an ordered list of action data:
 * an implicit edit-step-text action comes first when there is an inquiry text or attachments,
 * followed by each action the user configured. Only after all validation passes does it create or
 * update the quickticket and assign its folder. The editStepActionForInquiryTextAdded flag links
 * the action-building phase to the error handler, so that action indexes reported by the manager
 * are shifted back to the user's own numbering.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketException;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketProcessingTime;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.SendMailFromQuickTicketExtensionData;
import com.inet.helpdesk.plugins.quickticket.client.config.data.QuickTicketActionDescription;
import com.inet.helpdesk.plugins.quickticket.client.config.data.SaveQuickTicketRequest;
import com.inet.helpdesk.plugins.quickticket.client.shared.QuickTicketHandlerUtils;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketDescription;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.helpdesk.plugins.ticketlist.api.data.EmailUser;
import com.inet.helpdesk.plugins.ticketlist.api.data.RecipientsCombined;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.data.Sender;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Creates a new quickticket or updates an existing one
 */
public class SaveQuickTicket extends ServiceMethod<SaveQuickTicketRequest, Void> {


  @Override
  public String getMethodName() {
    return "quickticket.savequickticket";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse resp, SaveQuickTicketRequest payload ) throws IOException {

    // Declared outside the try so that the QuickTicketException handler can read it. It is true
    // once the implicit edit-step action occupies index 0 of actionsData, which moves every user
    // action one position further along.
    boolean editStepActionForInquiryTextAdded = false;
    try {

      QuickTicketDescription qtDescription = payload.getQuickTicketDescription();
      GUID qtId = qtDescription.getQuickTicketId();
      String quickTicketName = qtDescription.getQuickTicketName();
      GUID quickTicketFolderId = qtDescription.getQuickTicketFolder();
      List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
      QuickTicketManager quickTicketManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
      HashMap<String, String> fieldValues = payload.getFieldValues();
      ArrayList<QuickTicketActionDescription> actionValues = payload.getActionValues();

      /**
       *
       * phase #1 check folder-specific validations
       */
      // check for duplicate names amongst quickticket names in the same folder
      if( !StringFunctions.isEmpty( quickTicketName ) ) {

        // This empty default is always replaced by one of the two branches below.
        List<GUID> quickTicketsInFolder = Collections.emptyList();
        // a non-existent folder means we're on the top lvl
        if( quickTicketFolderId == null ) {
          quickTicketsInFolder = quickTicketManager.listQuickTicketsUnassignedToFolders();
        }
        else {
          quickTicketsInFolder = quickTicketManager.listQuickTicketsInFolder( quickTicketFolderId );
        }

        // collect the names of the other quicktickets in the folder (the edited quickticket itself is excluded)
        Set<String> existingQTNames = quickTicketsInFolder.stream()
          .filter( f -> {
            // When creating a quickticket (no id yet), every quickticket in the folder counts.
            // When editing, the quickticket itself is skipped so that saving it under its
            // unchanged name does not collide with itself.
            if( qtDescription.getQuickTicketId() == null ) {
              return true;
            }
            return !qtDescription.getQuickTicketId().equals( f );
          } )
          .map( f -> {
            // An id without a quickticket adds null to the set. That entry can never match,
            // because quickTicketName is known to be non-empty here.
            QuickTicketVO quickTicket = quickTicketManager.getQuickTicket( f );
            if( quickTicket != null ) {
              return quickTicket.getQuickTicketName();
            }
            return null;
          } )
          .collect( Collectors.toSet() );
        // The match is exact String equality, so names that differ only in letter case are
        // allowed.
        if( existingQTNames.contains( quickTicketName ) ) {
          throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.save.error.duplicatename" ) );
        }

      }


      /**
       *
       * phase #2 validate all field values and put them in a ticket data that will be used when creating/updating a quickticket
       */
      // Important attributes in this step:
      // fieldsData: part of the quickticket; specified fields for it
      // actionsData: list of actions the user set in the quickticket -> edit step action is included if either a step content or attachments was set
      MutableTicketData fieldsData = new MutableTicketData();
      // Only definitions whose field key appears in the submitted values are applied. If
      // fieldValues is null, no fields are set at all.
      for( TicketFieldDefinition definition : fieldDefs ) {
        if( definition != null && fieldValues != null ) {
          FieldEditDefinition editDefinition = definition.getEditDefinition();

          if( editDefinition != null && fieldValues.containsKey( editDefinition.getFieldKey() ) ) {
            //check value of field after it was written in fieldsData
            int size = fieldsData.getIncludedFields().size();
            try {
              // A submitted key is expected to add at least one included field. For example, if 3
              // fields are included before the call and there are still 3 afterwards, the value
              // was rejected and an error is raised.
              editDefinition.updateTicketData( fieldsData, fieldValues );
              if( size == fieldsData.getIncludedFields().size() ) {
                // no field was added, so no value was set
                throw new IllegalArgumentException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.save.error.fieldmustbeset" ) );
              }
            } catch( Throwable e ) {
              // This also catches the IllegalArgumentException thrown just above. The message is
              // prefixed with the field's display name, so the client sees "Field: reason".
              throw new ClientMessageException( definition.getDisplayName() + ": " + e.getMessage() );
            }
          }
        }
      }

      // uploaded attachments
      LinkedList<LargeContent> attachmentsData = QuickTicketHandlerUtils.extractAttachmentData( req );

      // quickticket attachments
      ExtensionArguments qtAttachmentExtArg = ExtensionArguments.create();

      // Without the attachments plugin, qtAttachmentExtArg stays empty, so only an inquiry text
      // can trigger the implicit edit-step action.
      if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) ) {
        // On a normal save, the names of attachments kept from before are recorded. On a
        // duplicate, those same attachments are instead converted into content further down and
        // stored as new ones.
        if( !payload.isDuplicate() ) {
          QuickTicketHandlerUtils.fillAttachmentNamesOfExistingAttachments( qtAttachmentExtArg, payload.getExistingAttachments() );
        }
        // Matches the attachment descriptions of the field against the uploaded data. The result
        // may be null, which is why it is checked below.
        List<LargeContent> attachmentsWithData = QuickTicketHandlerUtils.syncAttachmentDescriptionsWithAttachmentData( payload.getFieldAttachments(), attachmentsData );
        if( payload.isDuplicate() ) {
          // if this is a duplication process, then the existing attachments are transferred, too
          ArrayList<SavedAttachmentData> existingAttachments = payload.getExistingAttachments();
          if( existingAttachments != null && !existingAttachments.isEmpty() ) {
            List<LargeContent> additionalAttachmentsWithData = QuickTicketHandlerUtils.convertToLargeContent( payload.getExistingAttachments() );
            // Ensures a duplicate's existing attachments are still transferred when nothing new
            // was uploaded.
            if( attachmentsWithData == null ) {
              attachmentsWithData = new ArrayList<>();
            }
            attachmentsWithData.addAll( additionalAttachmentsWithData );
          }
        }
        if( attachmentsWithData != null ) {
          qtAttachmentExtArg.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( attachmentsWithData ) );
        }
      }
      
      // list of all actions the user set in the quickticket
      ArrayList<MutableApplicableActionData> actionsData = new ArrayList<>();

      // extract reastep which is not part of the fieldsData -> add it to actionsData
      ReaStepTextVO inquiryText = QuickTicketHandlerUtils.extractStepText( fieldValues );
      // the edit step action is only added if there is a step text or there are attachments
      if( inquiryText != null || !qtAttachmentExtArg.getIncludedExtArgs().isEmpty() ) { // not empty: contains the attachments
        // The inquiry text and the quickticket-level attachments travel as an edit-step-text
        // action with empty step data. It is added before any user action.
        ActionVO editReaStepTextAction = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT );
        actionsData.add( new MutableApplicableActionData( editReaStepTextAction.getUniqueID(), new MutableReaStepData(), inquiryText, qtAttachmentExtArg ) );
        editStepActionForInquiryTextAdded = true;
      }

      /**
       * 
       * phase #3 validate and add actions set in quickticket to an action data each
       */
      if( actionValues != null ) {
        // Actions are processed in the user's order. Any failure is wrapped with the action's
        // display name and aborts the whole save; because creating or updating happens afterwards,
        // nothing is stored in that case.
        actionValues.forEach( av -> {
          HashMap<String, String> values = av.getActionValues();
          ActionDescription actionDescription = av.getActionDescription();
          try {

            // check if action is still available

            String actionUid = actionDescription.getUid();
            // An action that has been deleted since it was configured is rejected with its display
            // name.
            ActionVO actionByUniqueID = TicketManager.getTicketActionChecker().getActionByUniqueID( actionUid, -1 );

            if( actionByUniqueID.isDeleted() ) {
              throw new IllegalArgumentException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.save.error.deletedaction", actionByUniqueID.getDisplayValue() ) );
            }

            // extract reastep
            MutableReaStepText stepText = MutableReaStepText.of( QuickTicketHandlerUtils.extractStepText( values ) );
            MutableReaStepData reaStepData = new MutableReaStepData();
            ExtensionArguments extensionArguments = ExtensionArguments.create();

            ActionVO actionVO = TicketManager.getTicketActionChecker().getActionByUniqueID( actionDescription.getUid(), -1 );
            // Fills reaStepData, stepText and extensionArguments from the action's submitted
            // values and the request, before the mail and attachment data below are added.
            ApplyActionRendererProvider.getInstance().prepareReastepActionData( reaStepData, stepText, extensionArguments, actionVO, values, req, null, null, false );

            SendMailFromQuickTicketExtensionData.EmailEntry svSender = null;
            List<SendMailFromQuickTicketExtensionData.EmailEntry> svreceiversTo = Collections.emptyList();
            List<SendMailFromQuickTicketExtensionData.EmailEntry> svreceiversCC = Collections.emptyList();
            List<SendMailFromQuickTicketExtensionData.EmailEntry> svreceiversBCC = Collections.emptyList();

            // When no recipients JSON is given, the mail data keeps a null sender and empty To, CC
            // and BCC lists.
            String recipients = values.get( TicketFieldRendererId.recipients.name() );
            if( !StringFunctions.isEmpty( recipients ) ) {
              RecipientsCombined recipientsCombined = new Json().fromJson( recipients, RecipientsCombined.class );
              Sender sender = recipientsCombined.getSender();
              ArrayList<EmailUser> receiversTo = recipientsCombined.getRecipients();
              ArrayList<EmailUser> receiversCC = recipientsCombined.getCC();
              ArrayList<EmailUser> receiversBCC = recipientsCombined.getBCC();

              if( sender != null ) {
                // The sender type defaults to CUSTOM. The icon types ownerid, resourceid and
                // statusid map to USER, RESOURCE and MAILBOX; any other icon type stays CUSTOM.
                SendMailFromQuickTicketExtensionData.EmailEntryType entryType = SendMailFromQuickTicketExtensionData.EmailEntryType.CUSTOM;
                if( sender.getIconType() == Sender.IconType.ownerid ) {
                  entryType = SendMailFromQuickTicketExtensionData.EmailEntryType.USER;
                }
                if( sender.getIconType() == Sender.IconType.resourceid ) {
                  entryType = SendMailFromQuickTicketExtensionData.EmailEntryType.RESOURCE;
                }
                if( sender.getIconType() == Sender.IconType.statusid ) {
                  entryType = SendMailFromQuickTicketExtensionData.EmailEntryType.MAILBOX;
                }

                svSender = new SendMailFromQuickTicketExtensionData.EmailEntry( sender.getIconValue(), sender.getDisplayName(), sender.getEmail(), entryType );
              }

              if( receiversTo != null ) {
                svreceiversTo = receiversTo.stream()
                  .map( to -> {
                    // A recipient with an id becomes a USER entry keyed by the id's string. One
                    // without an id becomes a CUSTOM entry with a null id, identified only by name
                    // and address. CC and BCC follow the same rule.
                    return new SendMailFromQuickTicketExtensionData.EmailEntry( to.getId() == null ? null : to.getId().toString(), to.getDisplayName(), to.getEmail(),
                            to.getId() == null ? SendMailFromQuickTicketExtensionData.EmailEntryType.CUSTOM : SendMailFromQuickTicketExtensionData.EmailEntryType.USER );
                  } )
                  .collect( Collectors.toList() );
              }
              if( receiversCC != null ) {
                svreceiversCC = receiversCC.stream()
                  .map( cc -> {
                    return new SendMailFromQuickTicketExtensionData.EmailEntry( cc.getId() == null ? null : cc.getId().toString(), cc.getDisplayName(), cc.getEmail(),
                            cc.getId() == null ? SendMailFromQuickTicketExtensionData.EmailEntryType.CUSTOM : SendMailFromQuickTicketExtensionData.EmailEntryType.USER );
                  } )
                  .collect( Collectors.toList() );
              }
              if( receiversBCC != null ) {
                svreceiversBCC = receiversBCC.stream()
                  .map( bcc -> {
                    return new SendMailFromQuickTicketExtensionData.EmailEntry( bcc.getId() == null ? null : bcc.getId().toString(), bcc.getDisplayName(), bcc.getEmail(),
                            bcc.getId() == null ? SendMailFromQuickTicketExtensionData.EmailEntryType.CUSTOM : SendMailFromQuickTicketExtensionData.EmailEntryType.USER );
                  } )
                  .collect( Collectors.toList() );
              }

            }

            // The mail data is stored for every action, even when no recipients were given.
            SendMailFromQuickTicketExtensionData extData = new SendMailFromQuickTicketExtensionData( svSender, svreceiversTo, svreceiversCC, svreceiversBCC );

            extensionArguments.put( QuickTicketServerPlugin.EXTARG_SEND_MAIL_FROM_QT_DATA, extData );

            // if the attachments plugin is loaded, add the attachments of this step to its extension arguments
            if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) ) {
              // All steps and the quickticket-level attachments draw from the same uploaded data
              // pool, each selecting by its own descriptions. Unlike the quickticket level,
              // existing attachment names are recorded here whether or not this is a duplicate.
              QuickTicketHandlerUtils.fillAttachmentNamesOfExistingAttachments( extensionArguments, av.getExistingAttachments() );
              List<LargeContent> attachmentsWithDataForStep = QuickTicketHandlerUtils.syncAttachmentDescriptionsWithAttachmentData( av.getAttachments(), attachmentsData );
              if( attachmentsWithDataForStep != null ) {
                extensionArguments.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( attachmentsWithDataForStep ) );
              }
            }

            // An empty duration value sets no processing time, and a non-numeric value such as
            // "abc" is an error. A value of "30" becomes a relative processing time of 30.
            EditDuration duration = av.getEditDuration();
            if( duration != null ) {
              Integer durationValue = null;
              String value = duration.getValue();
              if( !StringFunctions.isEmpty( value ) ) {
                try {
                  durationValue = Integer.valueOf( value );
                } catch( NumberFormatException nfe ) {
                  // The outer catch of this action rewraps this exception, so the client message
                  // also names the action.
                  throw new ClientMessageException( Tickets.MSG.getMsg( "error.invalidDuration" ) );
                }
              }

              if( durationValue != null ) {
                ProcessingTime processingTime = QuickTicketProcessingTime.createRelativeProcessingTime( durationValue );
                reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
              }
            }

            // The action is added only after all its parts have been validated, so a failing
            // action leaves no partial entry.
            actionsData.add( new MutableApplicableActionData( actionDescription.getUid(), reaStepData, stepText.toVO(), extensionArguments ) );

          } catch( Throwable e ) {
            HDLogger.error( e );
            throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "quickticket.error.withaction", actionDescription.getDisplayName(), e.getMessage() ) );
          }
        } );
      }

      // create or update the quickticket
      if( qtId == null ) {
        // The id of a newly created quickticket replaces null here, so the folder assignment below
        // works for both paths.
        qtId = quickTicketManager.createQuickTicket( quickTicketName, fieldsData, ExtensionArguments.create(), actionsData );
      }
      else {
        // The update passes the complete new field and action data together with the existing id.
        QuickTicketVO updatedQuickTicket = QuickTicketVO.create( qtId, quickTicketName, fieldsData, ExtensionArguments.create(), actionsData );
        quickTicketManager.updateQuickTicket( updatedQuickTicket );
      }

      // Runs for both create and update. A null folder id places the quickticket among those not
      // assigned to any folder, matching the lookup used for the duplicate-name check.
      quickTicketManager.setFolder( qtId, quickTicketFolderId );
    } catch( QuickTicketException qtae ) {
      // Only QuickTicketException is handled here. ClientMessageExceptions from the validation
      // steps pass through unchanged.
      String message = qtae.getMessage();
      Throwable cause = qtae.getCause();
      // Causes that are IllegalArgumentExceptions are logged at debug level, all others at error
      // level.
      if( cause instanceof IllegalArgumentException ) {
        HDLogger.debug( qtae );
      } else {
        HDLogger.error( qtae );
      }
      // A non-empty message from the cause replaces the wrapper's own message.
      if( cause != null && !StringFunctions.isEmpty( cause.getMessage() ) ) {
        message = cause.getMessage();
      }
      Integer actionIndex = qtae.getActionIndex();
      // the added edit step action is not part of the actions the user set
      if( actionIndex != null && editStepActionForInquiryTextAdded ) {
        // For example, the user's second action has index 1 in their list but index 2 in
        // actionsData, because the implicit action sits at 0. Subtracting 1 reports it as index 1.
        actionIndex = actionIndex - 1;
      }
      message = QuickTicketHandlerUtils.generateErrorMsgForAction( qtae.getActionDisplayName(), actionIndex, message );
      throw new ClientMessageException( message );
    }
    // The call returns no data, so a normal completion yields null.
    return null;
  }

}
