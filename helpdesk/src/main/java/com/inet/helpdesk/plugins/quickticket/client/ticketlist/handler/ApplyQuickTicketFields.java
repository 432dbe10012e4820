/*
 * Builds everything a client needs to apply a stored quick ticket, either to an existing ticket or
 * with no ticket, in response to one service call. When a ticket ID is given, it first checks
 * supporter write access and takes a write lock for the calling client, releasing the client's
 * tickets if that fails. It then turns the quick ticket's stored field data into editor values,
 * with relative dates made absolute. The edit-inquiry action is kept only as text and attachment
 * context, and every other stored action becomes a description with renderer properties, mail
 * recipients, subject, attachments and effort. Finally it gathers the ticket's current field
 * values and edit descriptions, editor defaults, auto texts and their attachments into one
 * response.
 */
package com.inet.helpdesk.plugins.quickticket.client.ticketlist.handler;

import com.inet.helpdesk.config.autotext.handler.AutoTextAttachmentHelper;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.quickticket.AddQuickTicketAttachmentsActionExtensionFactory;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionDataVO;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableQuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketAttachmentProvider;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketProcessingTime;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.SendMailFromQuickTicketExtensionData;
import com.inet.helpdesk.plugins.quickticket.client.config.data.QuickTicketActionDescription;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.data.ApplyQuickTicketFieldsRequest;
import com.inet.helpdesk.plugins.quickticket.client.ticketlist.data.ApplyQuickTicketFieldsResponse;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.AutoTextDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.helpdesk.plugins.ticketlist.api.data.EmailUser;
import com.inet.helpdesk.plugins.ticketlist.api.data.RecipientsCombined;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.data.Sender;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.ClientMessageException;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Wrapper to get the server data depending the ApplyActionRenderers for the initial values of the renderer
 * and their respective initial properties
 */
public class ApplyQuickTicketFields extends ServiceMethod<ApplyQuickTicketFieldsRequest, ApplyQuickTicketFieldsResponse>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        // The name under which clients address this service method; it must match the name the
        // client sends.
        return "quickticket.applyquickticketfields";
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
    public ApplyQuickTicketFieldsResponse invoke( HttpServletRequest req,
                                                  HttpServletResponse resp,
                                                  ApplyQuickTicketFieldsRequest payload ) throws IOException
    {
        // RequestParams
        GUID ownerID = payload.getOwnerID();
        // A null ticket ID means no existing ticket is targeted: the permission and lock steps are
        // skipped and field values are later computed from the owner alone.
        Integer ticketID = payload.getTicketID();

        // Stays null when no ticket ID is given or the ID resolves to no ticket; later it is
        // handed to isAvailable, and closed or deleted tickets in it are replaced by reopened
        // copies.
        List<TicketVO> tickets = null;

        // ticket write lock
        if (ticketID != null)
        {
            // get ticket
            TicketReader ticketReader = TicketManager.getReader();
            TicketVO ticket = ticketReader.getTicket( ticketID );

            // Only a ticket that was found is added to the list and checked for permission; a
            // missing ticket falls through with the list still null.
            if (ticket != null)
            {
                tickets = new ArrayList<>();
                tickets.add( ticket );

                // check permissions
                TicketPermissionContext ticketPermissionInfo =
                    TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticketID );
                boolean hasSupporterWriteAccess = ticketPermissionInfo.hasSupporterWriteAccessToTicket();

                // Without supporter write access the request fails with a client message naming
                // the ticket ID, before any lock is requested.
                if (!hasSupporterWriteAccess)
                {
                    throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "ticketlist.writepermission.failed",
                                                                                                 String.valueOf( ticketID ) ) );
                }

            }

            // try to access the ticket if the client doesn't have access yet
            boolean writeLock = false;
            // The lock is requested only for a ticket that exists, so writeLock stays false for an
            // unknown ticket ID and that case also ends in the lock failure below.
            TicketAccessInformationsProvider ticketAccessProvider =
                ServerPluginManager.getInstance().getSingleInstance( TicketAccessInformationsProvider.class );
            if (ticket != null)
            {

                writeLock = ticketAccessProvider.accessTicketWrite( payload.getClientID(), ticketID );
            }

            if (!writeLock)
            {
                // On failure every ticket the client currently holds is left through the provider
                // before the message is thrown, so a failed apply does not keep earlier locks of
                // this client.
                ticketAccessProvider.leaveAllTickets( payload.getClientID() );
                throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "ticketlist.lock.failed",
                                                                                             String.valueOf( ticketID ) ) );
            }
        }

        // preparation
        List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        // The field definitions are read once and walked twice: first to fill the quick ticket
        // values, then to describe the editable fields of the ticket.
        QuickTicketManager quickTicketManager =
            ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );

        // get attachments
        List<SavedAttachmentData> attachments = new ArrayList<>();
        // Attachment data is collected only when the attachments plugin is loaded; otherwise the
        // list stays empty and every later filter by file name finds nothing.
        if (ServerPluginManager.getInstance().isPluginLoaded( "attachments" ))
        {
            QuickTicketAttachmentProvider attachmentService =
                ServerPluginManager.getInstance().getSingleInstance( QuickTicketAttachmentProvider.class );
            // The attachments are fetched by the quick ticket ID before the quick ticket itself is
            // looked up, so an unknown ID reaches the attachment provider first.
            List<AttachmentRow> quickTicketAttachments = attachmentService.getQuickTicketAttachments( payload.getQuickTicketID() );
            for (AttachmentRow row : quickTicketAttachments)
            {
                // Each stored row becomes a SavedAttachmentData whose MIME type is derived from
                // the file name; the final flag is false for every entry built here.
                attachments.add( new SavedAttachmentData( row.getOwnerId(), row.getStepId(), row.getAdditionalId(),
                                                          row.getType().getId(), row.getFileName(), MimeTypes.getMimeType( row.getFileName() ),
                                                          row.getFileLength(), row.getLastModified(), row.isEmbedded(), false ) );
            }
        }

        QuickTicketVO quickTicket = quickTicketManager.getQuickTicket( payload.getQuickTicketID() );

        HashMap<String, String> quickTicketValues = new HashMap<>();
        // A quick ticket that cannot be found ends the request with a client message; everything
        // below relies on it being present.
        if (quickTicket == null)
        {
            throw new ClientMessageException( QuickTicketServerPlugin.CLIENT_MSG.getMsg( "ticketlist.quickticket.quickticketnotfound" ) );
        }
        MutableTicketData ticketData = quickTicket.getTicketData();
        // Wraps the quick ticket's stored field data in a single ticket object with
        // Integer.MAX_VALUE as ID and empty attributes, so the edit definitions can read it like a
        // real ticket.
        TicketVOSingle qtTVO = TicketVOSingle.create( Integer.MAX_VALUE, new MutableTicketAttributes(), ticketData );
        // Holds the keys of the fields the quick ticket actually stores; only those fields are
        // copied into quickTicketValues below.
        Set<String> includedFields =
            qtTVO.getIncludedFields().stream().map( tf -> tf.getKey() ).collect( Collectors.toSet() );

        for (TicketFieldDefinition definition : fieldDefs)
        {
            FieldEditDefinition editDefinition = definition.getEditDefinition();
            // The owner field is accepted even when isAvailable reports it unavailable;
            // availability is asked with null, that is, without any ticket context.
            if (editDefinition != null && (editDefinition.getFieldKey().equals( Tickets.FIELD_OWNER_GUID.getKey() )
                                           || editDefinition.isAvailable( null )))
            {
                if (includedFields.contains( editDefinition.getFieldKey() ))
                {
                    // Writes this field's value, as seen for the given owner, into
                    // quickTicketValues under the field key.
                    editDefinition.updateCurrentValue( qtTVO, ownerID, quickTicketValues );

                    /*
                     * dates from quick ticket are relative values in minutes
                     * for ApplyActionRenderer they must be absolute
                     */
                    if (editDefinition.getDisplayType().equals( "datevalue" )
                        || editDefinition.getDisplayType().equals( "dateonlyvalue" ))
                    {
                        String dateStr = quickTicketValues.get( editDefinition.getFieldKey() );
                        // Empty date values are skipped, so a field without a stored offset stays
                        // empty.
                        if (!StringFunctions.isEmpty( dateStr ))
                        {
                            try
                            {
                                // For example a stored value of 90 becomes the current time plus
                                // 90 * 60 * 1000 = 5,400,000 ms; a value that does not parse as a
                                // long stays in the map unchanged.
                                long deadlineVal = Long.parseLong( dateStr );
                                deadlineVal = System.currentTimeMillis() + 60L * 1000L * deadlineVal;
                                quickTicketValues.put( editDefinition.getFieldKey(), String.valueOf( deadlineVal ) );
                            }
                            catch (NumberFormatException e)
                            {
                                // ignore
                            }
                        }
                    }
                }
            }
        }

        // Stays null unless the edit-inquiry action carries attachment names while the plugin is
        // loaded; it is returned as is, so the client may receive null here.
        List<SavedAttachmentData> existingAttachments = null;

        // remove 'EDIT_REASTEP_TEXT'
        List<ApplicableActionDataVO> actionsData = quickTicket.getActionsData();

        // A quick ticket without action data skips both the inquiry handling and the action
        // descriptions, leaving actionValues empty.
        if (actionsData != null)
        {
            // make inquiry text available
            ActionVO editReaStepTextAction = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT );
            for (ApplicableActionDataVO actionDataVO : actionsData)
            {
                // The loop handles only the first action whose unique ID matches the edit-inquiry
                // action and stops there.
                if (editReaStepTextAction.getUniqueID().equals( actionDataVO.getUniqueActionID() ))
                {
                    ReaStepTextVO inquiryText = actionDataVO.getReaStepText();
                    if (inquiryText != null)
                    {
                        // convert to html
                        String textContent = inquiryText.getText();

                        // HTML text is inlined and plain text is turned into light HTML, so the
                        // editor value is HTML in both cases while htmlcontent records which form
                        // was stored.
                        if (inquiryText.hasHtmlContent())
                        {
                            textContent = TicketTextFunctions.getInlinedHtml( textContent, false );
                        }
                        else
                        {
                            textContent = TicketTextFunctions.getLightHtmlFromPlainText( textContent );
                        }

                        // Stored under renderer IDs so the client's editor renderers pick up the
                        // inquiry text and its format flag from the quick ticket values.
                        quickTicketValues.put( TicketFieldRendererId.htmleditor.name(), textContent );
                        quickTicketValues.put( TicketFieldRendererId.htmlcontent.name(),
                                               String.valueOf( inquiryText.hasHtmlContent() ) );
                    }

                    /*
                     * make current attachments available
                     */
                    ExtensionArguments arguments = actionDataVO.getExtensionArguments();
                    // The names come from the action's extension arguments and are matched only
                    // when the attachments plugin is loaded.
                    if (arguments != null && ServerPluginManager.getInstance().isPluginLoaded( "attachments" ))
                    {
                        AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsExtensionData attachmentData = arguments.get( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );
                        if (attachmentData != null)
                        {
                            Set<String> attachmentNames = attachmentData.getAttachmentNames();
                            // Keeps each collected quick ticket attachment whose file name is
                            // among the stored names; several attachments with the same name all
                            // match.
                            existingAttachments = attachments.stream()
                                                             .filter( a -> attachmentNames.contains( a.getFileName() ) )
                                                             .collect( Collectors.toList() );
                        }

                    }
                    // Later entries with the same action ID are not examined for text or
                    // attachments.
                    break;
                }
            }

            // filter out the 'edit inquiry' as it's only context for further editing but no action itself
            actionsData = actionsData.stream()
                                     .filter( ad -> !editReaStepTextAction.getUniqueID()
                                                                          .equals( ad.getUniqueActionID() ) )
                                     .collect( Collectors.toList() );
        }

        List<QuickTicketActionDescription> actionValues = new ArrayList<>();
        if (actionsData != null)
        {
            actionsData.stream().forEach( ad -> {

                QuickTicketActionDescription qtad = new QuickTicketActionDescription();
                // Resolves the stored unique action ID to the action whose description, deleted
                // flag, renderers and ID drive the rest of this entry.
                ActionVO action =
                    TicketManager.getTicketActionChecker().getActionByUniqueID( ad.getUniqueActionID(), -1 );
                qtad.setActionDescription( TicketFunctions.convertToActionDescription( action ) );
                // A deleted action is still described and marked deleted rather than dropped from
                // the list.
                qtad.setActionDeleted( action.isDeleted() );

                ExtensionArguments extensionArguments = ad.getExtensionArguments();
                // Appointment values stored relative in the extension arguments are made absolute
                // before the initial renderer properties are computed from them.
                ApplicableQuickTicketVO.convertRelativeValueOfExtArgAppointmentToNotRelative( extensionArguments );

                // The initial renderer properties come from the action, the stored step text and
                // the extension arguments; all ticket-related arguments are passed as null.
                HashMap<String, String> initialProperties =
                    ApplyActionRendererProvider.getInstance().getInitialProperties( null,
                                                                                    action,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    ad.getReaStepText(),
                                                                                    extensionArguments );
                if (extensionArguments != null)
                {
                    SendMailFromQuickTicketExtensionData mailData =
                        extensionArguments.get( QuickTicketServerPlugin.EXTARG_SEND_MAIL_FROM_QT_DATA );
                    // Mail data is only present for actions that store a send-mail configuration;
                    // without it the recipients property is left as getInitialProperties set it.
                    if (mailData != null)
                    {
                        SendMailFromQuickTicketExtensionData.EmailEntry svSender = mailData.getSender();
                        Sender sender = null;
                        if (svSender != null)
                        {
                            // The icon type defaults to statusid; a RESOURCE entry maps to
                            // resourceid and a USER entry to ownerid, any other type keeps the
                            // default.
                            com.inet.helpdesk.plugins.ticketlist.api.data.Sender.IconType iconType =
                                com.inet.helpdesk.plugins.ticketlist.api.data.Sender.IconType.statusid;
                            if (svSender.getType() == SendMailFromQuickTicketExtensionData.EmailEntryType.RESOURCE)
                            {
                                iconType = com.inet.helpdesk.plugins.ticketlist.api.data.Sender.IconType.resourceid;
                            }
                            if (svSender.getType() == SendMailFromQuickTicketExtensionData.EmailEntryType.USER)
                            {
                                iconType = com.inet.helpdesk.plugins.ticketlist.api.data.Sender.IconType.ownerid;
                            }
                            sender = new Sender( svSender.getDisplayName(), svSender.getEmail(), svSender.getId(),
                                                 iconType );
                        }

                        ArrayList<EmailUser> receiversTo = new ArrayList<>();
                        ArrayList<EmailUser> receiversCC = new ArrayList<>();
                        ArrayList<EmailUser> receiversBCC = new ArrayList<>();

                        List<SendMailFromQuickTicketExtensionData.EmailEntry> svTo = mailData.getAn();
                        if (svTo != null)
                        {
                            // Each entry becomes an EmailUser whose ID is parsed as a GUID when
                            // present and passed as null otherwise; the two middle values are
                            // empty strings. A missing list leaves its receiver list empty rather
                            // than null.
                            receiversTo.addAll( svTo.stream()
                                                    .map( to -> new EmailUser( to.getId() == null
                                                                    ? null
                                                                    : GUID.valueOf( to.getId() ), to.getDisplayName(),
                                                                               "", "", to.getEmail() ) )
                                                    .collect( Collectors.toList() ) );
                        }
                        List<SendMailFromQuickTicketExtensionData.EmailEntry> svCC = mailData.getCc();
                        if (svCC != null)
                        {
                            receiversCC.addAll( svCC.stream()
                                                    .map( cc -> new EmailUser( cc.getId() == null
                                                                    ? null
                                                                    : GUID.valueOf( cc.getId() ), cc.getDisplayName(),
                                                                               "", "", cc.getEmail() ) )
                                                    .collect( Collectors.toList() ) );
                        }

                        List<SendMailFromQuickTicketExtensionData.EmailEntry> svBCC = mailData.getBcc();
                        if (svBCC != null)
                        {
                            receiversBCC.addAll( svBCC.stream()
                                                      .map( bcc -> new EmailUser( bcc.getId() == null
                                                                      ? null
                                                                      : GUID.valueOf( bcc.getId() ),
                                                                                  bcc.getDisplayName(), "", "",
                                                                                  bcc.getEmail() ) )
                                                      .collect( Collectors.toList() ) );
                        }

                        // Sender and the three receiver lists are serialized to JSON under the
                        // recipients renderer key, replacing any value already stored there; the
                        // sender may be null.
                        RecipientsCombined recipientsCombined =
                            new RecipientsCombined( sender,
                                                    ApplyActionRendererProvider.SENDER_ALLOW_CUSTOM.get(),
                                                    receiversTo,
                                                    receiversCC,
                                                    receiversBCC );
                        initialProperties.put( TicketFieldRendererId.recipients.name(),
                                               new Json().toJson( recipientsCombined ) );
                    }
                }

                MutableReaStepData reaStepData = ad.getReaStepData();
                if (reaStepData != null)
                {
                    // The step's description field is used as the subject and is set only when it
                    // holds a value.
                    String subject = reaStepData.get( ReaStepVO.FIELD_DESC );
                    if (subject != null)
                    {
                        initialProperties.put( TicketFieldRendererId.subject.name(), subject );
                    }
                }

                qtad.setActionValues( initialProperties );
                // The renderer IDs are computed from the action alone, with no ticket context.
                qtad.setActionRenderers( ApplyActionRendererProvider.getInstance().getRendererIds( action, null ) );

                // Attachments per action are picked from the same collected list, using the names
                // stored in this action's own extension arguments.
                if (extensionArguments != null && ServerPluginManager.getInstance().isPluginLoaded( "attachments" ))
                {
                    // get extension data
                    AddQuickTicketAttachmentsActionExtensionFactory.AddQuickTicketAttachmentsExtensionData attachmentsExtensionData =
                        ad.getExtensionArguments()
                          .get( AddQuickTicketAttachmentsActionExtensionFactory.EXTARG_QT_ATT_NAMES );

                    if (attachmentsExtensionData != null)
                    {
                        Set<String> fileNames = attachmentsExtensionData.getAttachmentNames();

                        // get matching attachments
                        List<SavedAttachmentData> list = attachments.stream()
                                                                    .filter( a -> fileNames.contains( a.getFileName() ) )
                                                                    .collect( Collectors.toList() );

                        qtad.setExistingAttachments( list );
                    }
                }

                // Editing the duration is offered unless the action ID is -12 or the edit-inquiry
                // action, or the EFFORTTIME setting equals 2.
                boolean supportsEditDuration = action.getId() != -12
                                               && action.getId() != Actions.AKTION_EDIT_REASTEP_TEXT
                                               && 2 != ApplyActionRendererProvider.EFFORTTIME.get();
                // Starts with a duration without values; it is replaced only when the stored step
                // data holds a processing time.
                EditDuration editDuration = new EditDuration( null, null, false );
                if (reaStepData != null)
                {
                    ProcessingTime processingTime = reaStepData.get( ReaStepVO.FIELD_PROCESSING_TIME );
                    if (processingTime != null)
                    {
                        // The processing time is made non-relative in place, then its effort in
                        // minutes becomes the first duration value, so 30 minutes is sent as "30".
                        QuickTicketProcessingTime.toNonRelativeProcessingTime( processingTime );
                        editDuration =
                            new EditDuration( String.valueOf( processingTime.getEffortInMin() ), null, false );
                    }
                }
                qtad.setSupportsEditDuration( supportsEditDuration );
                qtad.setEditDuration( editDuration );

                actionValues.add( qtad );
            } );
        }

        // convert closed and deleted tickets to open to be able to fill all fields
        if (tickets != null)
        {
            // A closed or deleted ticket is replaced by a copy whose status is that of the
            // reactivate action, so availability checks treat it as open; other tickets pass
            // through unchanged.
            tickets = tickets.stream().map( t -> {
                if (Status.isClosedOrDeletedStatus( t.getStatusID() ))
                {

                    MutableTicketAttributes manipulatedAttributes = new MutableTicketAttributes();
                    // Copies every included attribute and field value one by one, so the copy
                    // differs from the original only in its status.
                    t.getIncludedAttributes().stream().forEach( a -> manipulatedAttributes.put( a, t.getAttribute( a ) ) );
                    manipulatedAttributes.put( Tickets.ATTRIBUTE_STATUS_ID,
                                               ActionManager.getInstance()
                                                            .get( Actions.AKTION_REAKTIVIEREN )
                                                            .getStatusID() );

                    MutableTicketData manipulatedTicketData = new MutableTicketData();
                    t.getIncludedFields().stream().forEach( f -> manipulatedTicketData.put( f, t.getValue( f ) ) );

                    TicketVO manipulatedTicket =
                        TicketVOSingle.create( t.getID(), manipulatedAttributes, manipulatedTicketData );
                    return manipulatedTicket;
                }

                return t;
            } ).collect( Collectors.toList() );
        }

        // handle fields
        HashMap<String, String> ticketValues = new HashMap<>();
        HashMap<String, FieldEditDescription> fields = new HashMap<>();
        for (TicketFieldDefinition definition : fieldDefs)
        {
            FieldEditDefinition editDefinition = definition.getEditDefinition();
            // The resource field is always described; other fields only when available for the
            // possibly reopened ticket list, which is null when no ticket was found.
            if (editDefinition != null && (editDefinition.getFieldKey().equals( Tickets.FIELD_RESOURCE_GUID.getKey() )
                                           || editDefinition.isAvailable( tickets )))
            {
                // Without a ticket ID the values come from the owner alone; otherwise the ticket
                // is read again from the reader, so its stored state rather than the reopened copy
                // supplies the values.
                if (ticketID == null)
                {
                    editDefinition.updateCurrentValue( null, ownerID, ticketValues );
                }
                else
                {
                    editDefinition.updateCurrentValue( TicketManager.getReader().getTicket( ticketID ),
                                                       ownerID,
                                                       ticketValues );
                }

                FieldEditDescription description = new FieldEditDescription( editDefinition.getFieldKey(),
                                                                             editDefinition.getDisplayType(),
                                                                             editDefinition.getDisplayName(),
                                                                             definition.getDescription(),
                                                                             definition.getProperties() );
                // A later definition with the same field key replaces the earlier description.
                fields.put( editDefinition.getFieldKey(), description );
            }
        }

        // The HTML editor is added as an extra field with display type htmltext and no properties,
        // independent of the field definitions.
        fields.put( TicketFieldRendererId.htmleditor.name(), new FieldEditDescription( TicketFieldRendererId.htmleditor.name(),
                                                                                      "htmltext", null, null,
                                                                                      Collections.emptyMap() ) );

        // The editor starts in HTML mode unless the setting makes plain text the default for new
        // steps.
        ticketValues.put( TicketFieldRendererId.htmlcontent.name(),
                          String.valueOf( !ApplyActionRendererProvider.DEFAULT_TICKET_PLAINTEXT_REASTEP.get() ) );

        // The ticket-side editor always starts empty; any inquiry text from the quick ticket is
        // carried in quickTicketValues instead.
        ticketValues.put( TicketFieldRendererId.htmleditor.name(), "" );

        // set default font
        Font defaultFont = TicketTextFunctions.getDefaultFont();
        // Font values are set only when a default font exists; for example a size of 12 is sent as
        // "12pt".
        if (defaultFont != null)
        {
            ticketValues.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
            ticketValues.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt" );
        }

        // autoTextDefinitions
        List<AutoTextDescription> autoTexts = null;

        AutoTextManager autoTextManager =
            ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );

        // The ticket ID may be null here when no ticket is targeted.
        List<AutoTextVO> autoTextVOs =
            autoTextManager.getAutoTexts( ticketID, null, 4 );

        // autoTexts stays null when the manager returns null, and is sent that way.
        if (autoTextVOs != null)
        {
            autoTexts = TicketFunctions.convertAutoTexts( autoTextVOs );
        }

        /*
         *  Map<AutoText-Id, List<SavedAttachmentData>>
         */
        HashMap<Integer, List<SavedAttachmentData>> autoTextAttachments = new HashMap<>();
        // Auto text attachments and the attachment field exist only when the attachments plugin is
        // loaded; otherwise the map is returned empty.
        if (ServerPluginManager.getInstance().isPluginLoaded( "attachments" ))
        {
            if (autoTextVOs != null)
            {
                // Each auto text gets its own entry keyed by its ID, holding whatever list the
                // helper returns for it.
                autoTextVOs.forEach( at -> {
                    List<SavedAttachmentData> savedAttachments =
                        AutoTextAttachmentHelper.getAutoTextAttachments( at.getId() );
                    autoTextAttachments.put( at.getId(), savedAttachments );
                } );
            }

            // dummy attachment field (renderer=attachment)
            fields.put( TicketFieldRendererId.attachments.name(),
                        new FieldEditDescription( TicketFieldRendererId.attachments.name(), "attachmentsadd", null,
                                                  null, Collections.emptyMap() ) );

            // A placeholder attachments field with display type attachmentsadd and the value "0"
            // gives the client a place to add files.
            ticketValues.put( TicketFieldRendererId.attachments.name(), String.valueOf( 0 ) );
        }

        // The quick ticket name, its values and action descriptions, the ticket values and field
        // descriptions, the inquiry attachments, auto texts and their attachments form the
        // response.
        return new ApplyQuickTicketFieldsResponse( quickTicket.getQuickTicketName(),
                                                   quickTicketValues,
                                                   actionValues,
                                                   ticketValues,
                                                   fields,
                                                   existingAttachments,
                                                   autoTexts,
                                                   autoTextAttachments );
    }

}
