/*
 * Builds everything a client editor needs to create, edit or duplicate a quick ticket: the folder
 * list, field descriptions with current and default values, every action that may be added, and
 * the actions already stored in the quick ticket with their prefilled values. invoke drives the
 * whole flow. createFolderStructure first flattens the folder tree and fills a map from quick
 * ticket ID to folder ID, which invoke later reads to preselect the folder. createUniqueName runs
 * only for duplicates. Attachments are loaded once per quick ticket, and each action then takes
 * the subset whose file names it stores. Task planner details are added last, when that plugin is
 * loaded.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.handler;

import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.quickticket.AddQuickTicketAttachmentsActionExtensionFactory;
import com.inet.helpdesk.plugins.quickticket.AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsExtensionData;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionDataVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketAttachmentProvider;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO.NodeVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketProcessingTime;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.SendMailFromQuickTicketExtensionData;
import com.inet.helpdesk.plugins.quickticket.api.SendMailFromQuickTicketExtensionData.EmailEntry;
import com.inet.helpdesk.plugins.quickticket.api.SendMailFromQuickTicketExtensionData.EmailEntryType;
import com.inet.helpdesk.plugins.quickticket.client.config.data.CreateOrEditQuickTicketRequest;
import com.inet.helpdesk.plugins.quickticket.client.config.data.CreateOrEditQuickTicketResponse;
import com.inet.helpdesk.plugins.quickticket.client.config.data.FolderEntry;
import com.inet.helpdesk.plugins.quickticket.client.config.data.QuickTicketActionDescription;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketDescription;
import com.inet.helpdesk.plugins.quickticket.taskplanner.TasksWithQTs;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.helpdesk.plugins.ticketlist.api.data.EmailUser;
import com.inet.helpdesk.plugins.ticketlist.api.data.RecipientsCombined;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.data.Sender;
import com.inet.helpdesk.plugins.ticketlist.api.data.Sender.IconType;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This method creates the field descriptions, field values and available actions for creating or editing a quick ticket<br>
 *
 */
public class CreateOrEditQuickTicket extends ServiceMethod<CreateOrEditQuickTicketRequest, CreateOrEditQuickTicketResponse>
{
  /**
   *
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "quickticket.createoreditquickticket";
  }

  /**
   *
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
  public CreateOrEditQuickTicketResponse invoke( HttpServletRequest req,
                                                 HttpServletResponse resp,
                                                 CreateOrEditQuickTicketRequest payload ) throws IOException
  {
    // A null ID means a new quick ticket: no stored data is read, and the description keeps no ID,
    // name or folder.
    GUID qtId = payload.getQuickTicketId();
    HashMap<String, FieldEditDescription> fieldDescriptions = new HashMap<>();
    QuickTicketManager quickTicketManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );

    QuickTicketDescription desc = new QuickTicketDescription();
    List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
    HashMap<String, String> fieldValues = new HashMap<>();
    HashMap<String, String> fieldDefaultValues = new HashMap<>();
    // Filled by createFolderStructure with quick ticket ID to containing folder ID, so it must be
    // complete before the folder lookup for an existing quick ticket further down.
    HashMap<GUID, GUID> foldermapping = new HashMap<>();
    CreateOrEditQuickTicketResponse createOrEditQuickTicketResponse = new CreateOrEditQuickTicketResponse();

    QuickTicketFolderStructureVO folderStructure = quickTicketManager.getFolderStructure();

    List<NodeVO> nodes = folderStructure.getNodes();
    ArrayList<FolderEntry> folders = new ArrayList();
    // Top-level folders get level 0, and each nesting step adds one.
    createFolderStructure( nodes, folders, 0, quickTicketManager, foldermapping );

    createOrEditQuickTicketResponse.setFolders( folders );

    QuickTicketVO quickTicket = null;
    TicketVOSingle ticketVOSingle = null;
    // Stays empty for a new quick ticket, so no field later receives a current value taken from
    // stored data.
    Set<String> includedFields = Collections.emptySet();

    List<ApplicableActionDataVO> actionsData = null;
    if( qtId != null )
    {
      quickTicket = quickTicketManager.getQuickTicket( qtId );
      if( quickTicket == null )
      {
        // An unknown ID ends the request with a client message instead of returning an empty
        // editor.
        throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.notfound" ) );
      }
      MutableTicketData ticketData = quickTicket.getTicketData();
      // Wraps the stored ticket data, with empty attributes and the ID Integer.MAX_VALUE, in a
      // ticket view that the field edit definitions can read current values from.
      ticketVOSingle = TicketVOSingle.create( Integer.MAX_VALUE, new MutableTicketAttributes(), ticketData );
      // Keys of the fields actually present in the stored data; only these fields get a current
      // value in the field loop.
      includedFields = ticketVOSingle.getIncludedFields().stream().<String> map( tf -> tf.getKey() ).collect( Collectors.toSet() );

      String qtName = quickTicket.getQuickTicketName();

      // A duplicate keeps the source's fields and actions but gets no ID on the description, so
      // saving creates a new quick ticket under a name not yet in use.
      if( payload.isDuplicate() )
      {
        qtName = createUniqueName( qtName, quickTicketManager );
      }
      else
      {
        desc.setQuickTicketId( qtId );
      }

      desc.setQuickTicketName( qtName );
      // Gives null when the quick ticket is in none of the folders walked by
      // createFolderStructure.
      desc.setQuickTicketFolder( foldermapping.get( quickTicket.getID() ) );

      actionsData = quickTicket.getActionsData();
    }

    // Filled only for an existing quick ticket with the attachments plugin loaded. Both the
    // inquiry text block and each stored action below filter this list by file name.
    List<SavedAttachmentData> attachments = new ArrayList<>();
    if( qtId != null && ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
    {
      QuickTicketAttachmentProvider attachmentService = ServerPluginManager.getInstance().getSingleInstance( QuickTicketAttachmentProvider.class );
      List<AttachmentRow> quickTicketAttachments = attachmentService.getQuickTicketAttachments( qtId );
      for( AttachmentRow row : quickTicketAttachments )
      {
        // The MIME type is derived from the file name, not read from the row.
        attachments.add( new SavedAttachmentData( row.getOwnerId(),
                                                  row.getStepId(),
                                                  row.getAdditionalId(),
                                                  row.getType().getId(),
                                                  row.getFileName(),
                                                  MimeTypes.getMimeType( row.getFileName() ),
                                                  row.getFileLength(),
                                                  row.getLastModified(),
                                                  row.isEmbedded(),
                                                  false ) );
      }
    }

    // Initial HTML flag is the inverse of the plain-text default, e.g. a default of plain text
    // true gives "false". A stored inquiry text overwrites it below.
    fieldValues.put( TicketFieldRendererId.htmlcontent.name(),
                     String.valueOf( !ApplyActionRendererProvider.DEFAULT_TICKET_PLAINTEXT_REASTEP.get() ) );

    if( actionsData != null )
    {
      // Entries for this action carry the quick ticket's inquiry text. They become the htmleditor
      // field value instead of being listed as actions.
      ActionVO editReaStepTextAction = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT );
      for( ApplicableActionDataVO actionDataVO : actionsData )
      {
        // Entries for other actions are skipped; because of the break, only the first matching
        // entry is read.
        if( !editReaStepTextAction.getUniqueID().equals( actionDataVO.getUniqueActionID() ) )
          continue;
        ReaStepTextVO inquiryText = actionDataVO.getReaStepText();
        if( inquiryText != null )
        {
          String textContent = inquiryText.getText();
          // Either way the editor receives HTML: HTML text is inlined, plain text is turned into
          // light HTML, and htmlcontent records which format was stored.
          if( inquiryText.hasHtmlContent() )
          {
            textContent = TicketTextFunctions.getInlinedHtml( textContent, false );
          }
          else
          {
            textContent = TicketTextFunctions.getLightHtmlFromPlainText( textContent );
          }
          fieldValues.put( TicketFieldRendererId.htmleditor.name(), textContent );
          fieldValues.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( inquiryText.hasHtmlContent() ) );
        }

        List<SavedAttachmentData> existingAttachments = null;
        ExtensionArguments arguments = actionDataVO.getExtensionArguments();
        // Attachments of the text action are the shared list filtered by the names stored in its
        // extension arguments. Without such names existingAttachments stays null, and null is set
        // on the response.
        if( arguments != null && ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
          AddQuickTicketAttachmentsExtensionData attachmentData = arguments
                                                                                                                      .get( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
          if( attachmentData != null )
          {
            Set<String> attachmentNames = attachmentData.getAttachmentNames();
            existingAttachments = attachments.stream().filter( a -> attachmentNames.contains( a.getFileName() ) ).collect( Collectors.toList() );
          }
        }
        createOrEditQuickTicketResponse.setFieldAttachments( existingAttachments );
        break;
      }
      // Removes every entry of the text action, including any after the first, so none reappears
      // among the stored action values built later.
      actionsData = actionsData.stream()
                               .filter( ad -> !editReaStepTextAction.getUniqueID().equals( ad.getUniqueActionID() ) )
                               .collect( Collectors.toList() );
    }

    // Only definitions that have an edit definition are offered. The owner field is always taken;
    // the others only when isAvailable accepts null.
    for( TicketFieldDefinition definition : fieldDefs )
    {
      FieldEditDefinition fieldEditDefinition = definition.getEditDefinition();
      if( fieldEditDefinition != null
          && ( fieldEditDefinition.getFieldKey().equals( Tickets.FIELD_OWNER_GUID.getKey() )
               || fieldEditDefinition.isAvailable( null ) ) )
      {
        if( includedFields.contains( fieldEditDefinition.getFieldKey() ) )
        {
          // Current values come from the stored ticket and go into fieldValues. Default values are
          // computed without a ticket, for the current user's ID or null when there is no user,
          // into the separate defaults map.
          fieldEditDefinition.updateCurrentValue( ticketVOSingle, null, fieldValues );
        }
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        fieldEditDefinition.updateCurrentValue( null, currentUserAccount == null ? null : currentUserAccount.getID(), fieldDefaultValues );

        // Date defaults arrive as absolute milliseconds and are turned into minutes relative to
        // now, e.g. a timestamp two hours ahead gives 7,200,000 / 60 / 1000 = 120. Long division
        // truncates, and past dates turn negative. A value that is not a number is left unchanged.
        if( fieldEditDefinition.getDisplayType().equals( "datevalue" ) || fieldEditDefinition.getDisplayType().equals( "dateonlyvalue" ) )
        {
          String dateStr = fieldDefaultValues.get( fieldEditDefinition.getFieldKey() );
          if( !StringFunctions.isEmpty( dateStr ) )
          {
            try
            {
              long deadlineVal = Long.parseLong( dateStr );
              deadlineVal = ( deadlineVal - System.currentTimeMillis() ) / 60 / 1000;
              fieldDefaultValues.put( fieldEditDefinition.getFieldKey(), String.valueOf( deadlineVal ) );
            }
            catch( NumberFormatException e )
            {
              //ignore completely
            }
          }
        }

        FieldEditDescription description = new FieldEditDescription( fieldEditDefinition.getFieldKey(),
                                                                     fieldEditDefinition.getDisplayType(),
                                                                     fieldEditDefinition.getDisplayName(),
                                                                     definition.getDescription(),
                                                                     definition.getProperties() );
        fieldDescriptions.put( description.getFieldKey(), description );
      }
    }
    // Adds an attachments pseudo-field with display type "attachmentsadd" and an empty default,
    // only when the attachments plugin is loaded.
    if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
    {
      fieldDescriptions.put( TicketFieldRendererId.attachments.name(),
                             new FieldEditDescription( TicketFieldRendererId.attachments.name(),
                                                       "attachmentsadd",
                                                       QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.field.attachments" ),
                                                       null,
                                                       Collections.emptyMap() ) );
      fieldDefaultValues.put( "attachments", "" );
    }
    // The text editor field is always present with an empty default. Its HTML default flag follows
    // the same inverse rule as the initial value but is never overwritten by stored text.
    fieldDescriptions.put( TicketFieldRendererId.htmleditor.name(),
                           new FieldEditDescription( TicketFieldRendererId.htmleditor.name(),
                                                     "htmltext",
                                                     QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.edit.field.htmleditor" ),
                                                     null,
                                                     Collections.emptyMap() ) );
    fieldDefaultValues.put( TicketFieldRendererId.htmleditor.name(), "" );
    fieldDefaultValues.put( TicketFieldRendererId.htmlcontent.name(),
                            String.valueOf( !ApplyActionRendererProvider.DEFAULT_TICKET_PLAINTEXT_REASTEP.get() ) );

    // Font family and size go into both maps, the size with a "pt" suffix, e.g. 10 becomes "10pt".
    // Without a default font neither key is set.
    Font defaultFont = TicketTextFunctions.getDefaultFont();
    if( defaultFont != null )
    {
      fieldValues.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
      fieldValues.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt" );
      fieldDefaultValues.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
      fieldDefaultValues.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt" );
    }

    // The three maps are complete here, and no later step changes them.
    createOrEditQuickTicketResponse.setFieldDescriptions( fieldDescriptions );
    createOrEditQuickTicketResponse.setFieldValues( fieldValues );
    createOrEditQuickTicketResponse.setFieldDefaultValues( fieldDefaultValues );

    List<QuickTicketActionDescription> actionDescriptions = new ArrayList<>();
    // Every action offered for quick tickets, sorted by display name ignoring case, each with
    // initial properties, renderer IDs and edit-duration support.
    List<ActionVO> actionVOList = quickTicketManager.getActionsAvailableForQuickTickets();
    List<ActionDescription> convertTicketActions = TicketFunctions.convertTicketActions( actionVOList, null );
    convertTicketActions.stream().sorted( ( a, b ) -> a.getDisplayName().compareToIgnoreCase( b.getDisplayName() ) ).forEach( ad -> {
      QuickTicketActionDescription qtad = new QuickTicketActionDescription();
      qtad.setActionDescription( ad );

      ExtensionArguments extArgs = ExtensionArguments.create();
      // Every offered action gets its initial properties computed with this fixed appointment
      // argument and no ticket, step or text.
      extArgs.put( ExtensionArguments.EXTARG_APPOINTMENT, 10080L );
      qtad.setActionValues( ApplyActionRendererProvider.getInstance()
                                                       .getInitialProperties( null,
                                                                              TicketManager.getTicketActionChecker()
                                                                                           .getActionByUniqueID( ad.getUid(),
                                                                                                                 -1 ),
                                                                              null,
                                                                              null,
                                                                              null,
                                                                              null,
                                                                              extArgs ) );
      qtad.setActionRenderers( ApplyActionRendererProvider.getInstance()
                                                          .getRendererIds( TicketManager.getTicketActionChecker()
                                                                                        .getActionByUniqueID( ad.getUid(),
                                                                                                              -1 ),
                                                                           null ) );

      // Edit duration is offered for every action except comments and inquiry-text editing, and
      // never when the EFFORTTIME setting equals 2.
      boolean supportsEditDuration = ad.getId() != Actions.AKTION_KOMMENTAR
                                     && ad.getId() != Actions.AKTION_EDIT_REASTEP_TEXT
                                     && 2 != ApplyActionRendererProvider.EFFORTTIME.get();
      qtad.setSupportsEditDuration( supportsEditDuration );
      qtad.setEditDuration( new EditDuration( null, null, false ) );

      actionDescriptions.add( qtad );
    } );
    createOrEditQuickTicketResponse.setActionDescriptions( actionDescriptions );

    // Stored actions, in stored order and without the text action removed above, each filled from
    // its saved data.
    List<QuickTicketActionDescription> actionValues = new ArrayList<>();
    if( actionsData != null )
    {
      actionsData.stream().forEach( ad -> {
        QuickTicketActionDescription qtad = new QuickTicketActionDescription();
        // Looked up by unique ID. A deleted action is still listed and is only flagged as deleted.
        ActionVO action = TicketManager.getTicketActionChecker().getActionByUniqueID( ad.getUniqueActionID(), -1 );
        qtad.setActionDescription( TicketFunctions.convertToActionDescription( action ) );

        qtad.setActionDeleted( action.isDeleted() );

        ExtensionArguments extensionArguments = ad.getExtensionArguments();
        // Initial properties are built from the stored step text and extension arguments.
        // Recipients and subject below are added to or overwrite keys in this map.
        HashMap<String, String> initialProperties = ApplyActionRendererProvider.getInstance()
                                                                              .getInitialProperties( null,
                                                                                                     action,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     ad.getReaStepText(),
                                                                                                     extensionArguments );
        if( extensionArguments != null )
        {
          // Stored mail settings are converted into the recipients structure the client edits and
          // stored as JSON under the recipients key.
          SendMailFromQuickTicketExtensionData mailData = extensionArguments.get( QuickTicketServerPlugin.EXTARG_SEND_MAIL_FROM_QT_DATA );

          if( mailData != null )
          {
            EmailEntry svSender = mailData.getSender();
            Sender sender = null;
            if( svSender != null )
            {
              // The icon defaults to statusid. A RESOURCE sender switches it to resourceid, and a
              // USER sender to ownerid.
              IconType iconType = IconType.statusid;

              if( svSender.getType() == EmailEntryType.RESOURCE )
              {
                iconType = IconType.resourceid;
              }
              if( svSender.getType() == EmailEntryType.USER )
              {
                iconType = IconType.ownerid;
              }

              sender = new Sender( svSender.getDisplayName(), svSender.getEmail(), svSender.getId(), iconType );
            }

            ArrayList<EmailUser> receiversTo = new ArrayList<>();
            ArrayList<EmailUser> receiversCC = new ArrayList<>();
            ArrayList<EmailUser> receiversBCC = new ArrayList<>();

            List<EmailEntry> svTo = mailData.getAn();
            if( svTo != null )
            {
              // An entry without an ID gets a null GUID. The two empty strings fill the same
              // positions for To, CC and BCC.
              receiversTo.addAll( svTo.stream()
                                      .map( to -> new EmailUser( to.getId() == null ? null : GUID.valueOf( to.getId() ),
                                                                 to.getDisplayName(), "", "", to.getEmail() ) )
                                      .collect( Collectors.toList() ) );
            }
            List<EmailEntry> svCC = mailData.getCc();
            if( svCC != null )
            {
              receiversCC.addAll( svCC.stream()
                                      .map( cc -> new EmailUser( cc.getId() == null ? null : GUID.valueOf( cc.getId() ),
                                                                 cc.getDisplayName(), "", "", cc.getEmail() ) )
                                      .collect( Collectors.toList() ) );
            }

            List<EmailEntry> svBCC = mailData.getBcc();
            if( svBCC != null )
            {
              receiversBCC.addAll( svBCC.stream()
                                        .map( bcc -> new EmailUser( bcc.getId() == null ? null : GUID.valueOf( bcc.getId() ),
                                                                    bcc.getDisplayName(),
                                                                    "",
                                                                    "",
                                                                    bcc.getEmail() ) )
                                        .collect( Collectors.toList() ) );
            }

            // Combines the sender, the allow-custom-sender setting and the three receiver lists. A
            // missing list stays empty rather than null.
            RecipientsCombined recipientsCombined = new RecipientsCombined( sender,
                                                                             ApplyActionRendererProvider.SENDER_ALLOW_CUSTOM.get(),
                                                                             receiversTo,
                                                                             receiversCC,
                                                                             receiversBCC );
            initialProperties.put( TicketFieldRendererId.recipients.name(), new Json().toJson( recipientsCombined ) );
          }
        }

        MutableReaStepData reaStepData = ad.getReaStepData();

        if( reaStepData != null )
        {
          // The stored step's description becomes the subject, replacing any subject in the
          // initial properties. A null description leaves them as they are.
          String subject = reaStepData.get( ReaStepVO.FIELD_DESC );
          if( subject != null )
          {
            initialProperties.put( TicketFieldRendererId.subject.name(), subject );
          }
        }

        qtad.setActionValues( initialProperties );
        qtad.setActionRenderers( ApplyActionRendererProvider.getInstance().getRendererIds( action, null ) );

        // Existing attachments of this action are found by the same file-name filter as for the
        // inquiry text. Without stored names they stay unset.
        if( extensionArguments != null && ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
          AddQuickTicketAttachmentsExtensionData attachmentsExtensionData = extensionArguments
                                                                                                                      .get( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
          if( attachmentsExtensionData != null )
          {
            Set<String> fileNames = attachmentsExtensionData.getAttachmentNames();
            List<SavedAttachmentData> list = attachments.stream().filter( a -> fileNames.contains( a.getFileName() ) ).collect( Collectors.toList() );
            qtad.setExistingAttachments( list );
          }
        }

        // Same support rule as for the offered actions, but taken from the resolved action's ID.
        boolean supportsEditDuration = action.getId() != Actions.AKTION_KOMMENTAR
                                       && action.getId() != Actions.AKTION_EDIT_REASTEP_TEXT
                                       && 2 != ApplyActionRendererProvider.EFFORTTIME.get();
        EditDuration editDuration = new EditDuration( null, null, false );
        if( reaStepData != null )
        {
          ProcessingTime processingTime = reaStepData.get( ReaStepVO.FIELD_PROCESSING_TIME );
          if( processingTime != null )
          {
            // Called before the effort is read. The effort in minutes becomes the duration's first
            // value as text, e.g. 30 becomes "30". Without a stored processing time the duration
            // stays empty.
            QuickTicketProcessingTime.toNonRelativeProcessingTime( processingTime );
            editDuration = new EditDuration( String.valueOf( processingTime.getEffortInMin() ), null, false );
          }
        }
        qtad.setSupportsEditDuration( supportsEditDuration );
        qtad.setEditDuration( editDuration );

        actionValues.add( qtad );
      } );
    }
    createOrEditQuickTicketResponse.setActionValues( actionValues );
    createOrEditQuickTicketResponse.setDesc( desc );

    // Runs after every other part of the response is set, only when the task planner plugin is
    // loaded and reports itself available.
    ServerPluginManager.getInstance().runIfPluginLoaded( "taskplanner.helpdesk", () -> new Executable()
    {
      @Override
      public void execute()
      {
        TasksWithQTs tasksWithQTs = TasksWithQTs.getInstance();
        if( tasksWithQTs.isAvailable() )
        {
          tasksWithQTs.addTaskPlannerDetails( createOrEditQuickTicketResponse );
        }
      }
    } );

    return createOrEditQuickTicketResponse;
  }

  /**
   * Collects the names of all existing quick tickets, skipping null IDs and IDs that no longer
   * resolve. It returns the name with the localized copy label in parentheses, or, if that is
   * taken, adds counter 1 to 999 after the label. If every candidate is taken, the unchanged name
   * is returned.
   */
  private String createUniqueName( String qtName, QuickTicketManager quickTicketManager )
  {
    List<String> allQuickTicketNames = quickTicketManager.getAllQuickTicketIDs()
                                                         .stream()
                                                         .filter( Objects::nonNull )
                                                         .map( id -> quickTicketManager.getQuickTicket( id ) )
                                                         .filter( Objects::nonNull )
                                                         .map( qt -> qt.getQuickTicketName() )
                                                         .collect( Collectors.toList() );

    String testLabel = qtName + " (" + QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.duplicate.name.copy" ) + ")";
    if( !allQuickTicketNames.contains( testLabel ) )
    {
      return testLabel;
    }
    for( int counter = 1; counter < 1000; counter++ )
    {
      testLabel = qtName + " (" + QuickTicketServerPlugin.CLIENT_MSG.getMsg( "configuration.quickticket.duplicate.name.copy" ) + " " + counter + ")";
      if( !allQuickTicketNames.contains( testLabel ) )
      {
        return testLabel;
      }
    }
    return qtName;
  }

  /**
   * Walks the tree depth first, sorting siblings by folder name ignoring case. Each folder is
   * followed by its subfolders one level deeper, e.g. A containing B, then C, gives A at 0, B at
   * 1, C at 0. If a quick ticket is listed in several folders, the last folder visited wins in the
   * mapping.
   */
  private void createFolderStructure( List<NodeVO> nodes,
                                      ArrayList<FolderEntry> folders,
                                      int level,
                                      QuickTicketManager quickTicketManager,
                                      HashMap<GUID, GUID> foldermapping )
  {
    if( nodes == null || nodes.isEmpty() )
    {
      return;
    }
    nodes.stream()
         .sorted( ( o1, o2 ) -> o1.getFolder().getFolderName().compareToIgnoreCase( o2.getFolder().getFolderName() ) )
         .forEach( nodeVO -> {
           GUID folderID = nodeVO.getFolder().getID();
           folders.add( new FolderEntry( folderID.toString(), nodeVO.getFolder().getFolderName(), level ) );
           List<GUID> idsOfQuickTicketsInFolder = quickTicketManager.listQuickTicketsInFolder( folderID );
           idsOfQuickTicketsInFolder.forEach( qtID -> foldermapping.put( qtID, folderID ) );
           createFolderStructure( nodeVO.getChildren(), folders, level + 1, quickTicketManager, foldermapping );
         } );
  }

}
