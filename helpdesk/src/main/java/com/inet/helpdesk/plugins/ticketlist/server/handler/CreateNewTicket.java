/*
 * Creates a ticket from the values of the new-ticket form. handleRequest takes the text content
 * out of the submitted field map, turns it into HTML or plain ticket text, and rejects a request
 * that has neither subject nor text. It then builds ExtensionArguments that control dispatching,
 * auto mail and attachments. createMutableDataForNewTicket turns the remaining field values into
 * ticket data, and addAttachmentsToExtensionArgs pairs attachment descriptions with multipart
 * parts. The ticket manipulator creates the ticket, and the response carries the new id and
 * whether the client should open it.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.server.data.CreateNewTicketRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.CreateNewTicketResponseData;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A CreateNewTicketHandler
 */
public class CreateNewTicket extends AbstractTicketListHandler<CreateNewTicketRequestData, CreateNewTicketResponseData>
{
    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "ticketpage.createnewticket";
    }

    /**
     * @inheritDoc
     */
    @Override
    protected CreateNewTicketResponseData handleRequest( HttpServletRequest request, HttpServletResponse response,
                                                         CreateNewTicketRequestData input, UserAccount currentUser )
                                                                 throws ClientMessageException, ServerDataException
    {
        Map<String,String> values = input.getValues();

        // Removing the flag and the editor text from the map keeps them out of the field loop in
        // createMutableDataForNewTicket. A missing flag gives Boolean.valueOf(null), which is
        // false, so the text is then treated as plain text.
        boolean htmlContent = Boolean.valueOf(values.remove(TicketFieldRendererId.htmlcontent.name()));

        String stepContent = values.remove(TicketFieldRendererId.htmleditor.name());

        if( htmlContent )
        {
            stepContent = TicketTextFunctions.prepareHtmlTextForSaving(TicketTextFunctions.correctAttachmentPathesForServer(stepContent));
        }
        else
        {
            stepContent = TicketTextFunctions.convertToPlainText(stepContent);
        }

        ReaStepTextVO ticketText = ReaStepTextVO.of(stepContent, htmlContent);

        // check subject and text
        String subject = values.get(Tickets.FIELD_SUBJECT.getKey());
        // A request is rejected only when both are missing: an empty subject with some text
        // passes, and so does a subject with empty text.
        if( StringFunctions.isEmpty(subject) && ticketText.isEmpty() )
        {
            throw new ClientMessageException(Tickets.MSG.getMsg("error.actionRequiresText"));
        }

        ExtensionArguments extensionArgs = ExtensionArguments.create();

        if( !HDUsersAndGroups.isSupporter(currentUser) )
        {
            // This trigger is set only for non-supporters, so tickets created by supporters never
            // carry it.
            extensionArgs.put(ExtensionArguments.EXTARG_NEW_USER_TICKET_JS_TRIGGER, Boolean.TRUE);
        }

        // The owner comes from the request rather than from currentUser, so the new ticket can
        // belong to another user than the caller.
        UserAccount targetUser = UserManager.getInstance().getUserAccount(input.getOwnerId());

        MutableTicketData mutableTicketData = createMutableDataForNewTicket(targetUser, values);

        List<String> additionalCloseActionKeys = input.getAdditionalCloseActionKeys();
        boolean dontopen = false;
        // Close action keys are only evaluated for supporters. For other users no dispatch or mail
        // argument is set here, and dontopen stays false.
        if ( HDUsersAndGroups.isSupporter(currentUser) )
        {
            // 5 is the id of the authorize action
            boolean canAuthorize = TicketManager.getTicketActionChecker()
                            .checkCurrentUserHasPermissionToExecuteAction(5);
            // enable only if user has rights
            if (canAuthorize)
            {
                // The else-if chain takes the first matching key. For keys ["authorize",
                // "authorizeAndDontOpen"] dispatching is ALWAYS but dontopen stays false. With no
                // authorize key, dispatchers get NOT, and other supporters get NOT when the form
                // already set a resource or IF_RESOURCE_AVAILABLE when it did not.
                if (additionalCloseActionKeys.contains("authorize"))
                {
                    extensionArgs.put(ExtensionArguments.EXTARG_DISPATCH_NOW,
                                      ExtensionArguments.DispatchNow.ALWAYS);
                }
                else if (additionalCloseActionKeys.contains("authorizeAndSuppressAutoMail"))
                {
                    extensionArgs.put(ExtensionArguments.EXTARG_DISPATCH_NOW,
                                      ExtensionArguments.DispatchNow.ALWAYS);
                }
                else if (additionalCloseActionKeys.contains("authorizeAndDontOpen"))
                {
                    extensionArgs.put(ExtensionArguments.EXTARG_DISPATCH_NOW,
                                      ExtensionArguments.DispatchNow.ALWAYS);
                    dontopen = true;
                }
                else if( HDUsersAndGroups.isDispatcher(currentUser) )
                {
                    extensionArgs.put( ExtensionArguments.EXTARG_DISPATCH_NOW,
                                       ExtensionArguments.DispatchNow.NOT );
                }
                else
                {
                    // check if a resource was set. If yes, we do not dispatch. Else, we dispatch if possible
                    GUID ressourceId = mutableTicketData.get(Tickets.FIELD_RESOURCE_GUID);

                    if ( ressourceId != null )
                    {
                        extensionArgs.put(ExtensionArguments.EXTARG_DISPATCH_NOW,
                                          ExtensionArguments.DispatchNow.NOT);
                    }
                    else
                    {
                        extensionArgs.put(ExtensionArguments.EXTARG_DISPATCH_NOW,
                                          ExtensionArguments.DispatchNow.IF_RESOURCE_AVAILABLE);
                    }
                }
            }
            else
            {
                // Supporters without the authorize permission never dispatch on creation, whatever
                // keys they sent.
                extensionArgs.put(ExtensionArguments.EXTARG_DISPATCH_NOW,
                                  ExtensionArguments.DispatchNow.NOT);
            }
            // This check sits outside the permission branch. Auto mail is therefore suppressed for
            // any supporter who sends this key, even one who lacks the authorize permission and so
            // gets no dispatching.
            if (additionalCloseActionKeys.contains("authorizeAndSuppressAutoMail"))
            {
                // inhibit automail to user
                extensionArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER);
            }
            if (additionalCloseActionKeys.contains("onlyCreateInquiryAndDontOpen"))
            {
                dontopen = true;
            }
        }

        addAttachmentsToExtensionArgs(request, input, extensionArgs);

        try
        {
            TicketVO createTicket = TicketManager.getManipulator()
                            .createTicket(ticketText, mutableTicketData, null, extensionArgs);

            // With dontopen set, read permission is not queried and the client is told not to open
            // the ticket. Otherwise opening depends on whether the current user can read the new
            // ticket.
            boolean canread = dontopen ? false : TicketManager.getTicketPermissionChecker()
                            .checkCurrentUserCanReadTicket(createTicket.getID());
            return new CreateNewTicketResponseData(createTicket.getID(), canread);

        }
        catch (IllegalArgumentException | IllegalStateException iae)
        {
            // Argument and state errors from ticket creation are logged at debug level, and their
            // message is passed to the client.
            TicketListServerPlugin.LOGGER.debug(iae);
            throw new ClientMessageException(iae.getMessage());
        }
    }

    /**
     * Pairs the attachment description at index i with the multipart part named "attachment" plus
     * i, so the parts must be numbered in list order. An entry with a null description or no
     * matching part is skipped without shifting later indices. A null or empty list adds no
     * argument, but if every entry is skipped an empty list is still added.
     */
    private void addAttachmentsToExtensionArgs( HttpServletRequest request, CreateNewTicketRequestData input,
                                                ExtensionArguments extensionArgs ) throws ClientMessageException
    {
        try
        {
            List<AttachmentDescription> attachments = input.getAttachments();
            
            if (attachments != null && !attachments.isEmpty())
            {
                List<LargeContent> attachmentsWithData = new ArrayList<>();
                for (int i = 0; i < attachments.size(); i++)
                {
                    AttachmentDescription attachment = attachments.get(i);
                    final Part part = request.getPart("attachment" + i);
                    if (attachment != null && part != null)
                    {
                        // Part data is not read here: the provider opens the part's stream only
                        // when the content is consumed. An error while opening it is logged and
                        // yields null.
                        LargeContent lc = new LargeContent(new LargeContent.InputStreamProvider()
                        {
                            @Override
                            public InputStream getStream()
                            {
                                try
                                {
                                    return part.getInputStream();
                                }
                                catch (Exception e)
                                {
                                    HDLogger.error(e);
                                    return null;
                                }
                            }

                            @Override
                            public long getSize()
                            {
                                return part.getSize();
                            }
                        });
                        // Maps between the two AttachmentType enums by constant name. A name
                        // without a counterpart throws IllegalArgumentException, which the catch
                        // below turns into a client message.
                        lc.setContentType(AttachmentType.valueOf(attachment.getAttachmentType().name()));
                        lc.setLastModified(attachment.getLastModified());
                        lc.setName(attachment.getName());
                        
                        attachmentsWithData.add(lc);
                    }
                }
                extensionArgs.put(AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData(attachmentsWithData));
            }
        }
        catch (Throwable t)
        {
            // Any failure here, including servlet errors from getPart, is logged and reported to
            // the client with its original message.
            TicketListServerPlugin.LOGGER.error(t);
            throw new ClientMessageException(t.getMessage());
        }
    }

    /**
     * Builds ticket data by letting each registered TicketFieldDefinition whose key matches a
     * submitted key write its value. Keys with no definition, or with no edit definition, are
     * ignored. Each matching edit definition receives the whole map, not just its own entry, and
     * may read other entries from it.
     */
    private MutableTicketData createMutableDataForNewTicket( UserAccount targetUser, Map<String, String> values )
                    throws ServerDataException
    {
        MutableTicketData ticketData = new MutableTicketData();

        List<TicketFieldDefinition> fieldDefinitions =
                        DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);

        for (Map.Entry<String, String> entry : values.entrySet())
        {

            // Definitions are searched once per entry; if two share a key, findAny may return
            // either.
            TicketFieldDefinition ticketFieldDefinition = fieldDefinitions.stream()
                            .filter(def -> def.getKey().equals(entry.getKey())).findAny().orElse(null);

            if (ticketFieldDefinition != null)
            {
                FieldEditDefinition editDefinition = ticketFieldDefinition.getEditDefinition();

                if (editDefinition != null)
                {
                    editDefinition.updateTicketData(ticketData, values);
                }
            }
        }

        // The owner is written after the loop, so it is the last value written for this field,
        // whatever the edit definitions set.
        ticketData.put((TicketField)Tickets.FIELD_OWNER_GUID, targetUser.getID());

        return ticketData;
    }
}
