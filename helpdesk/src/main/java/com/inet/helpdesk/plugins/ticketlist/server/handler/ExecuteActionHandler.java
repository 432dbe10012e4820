/*
 * Applies a ticket action chosen in the ticket list to one or more tickets, with a separate path
 * for the "split" action. For "split", it copies the first selected ticket's fields (except its
 * links) into a new ticket whose first step holds the submitted text, copies the chosen step's
 * non-embedded attachments when the attachments plugin is loaded, and may link the two tickets
 * both ways. For any other action, it builds step text, extension arguments and ticket data from
 * the request and lets extensions veto the action through checkCustomMandatoryFields. It then
 * applies the action to each ticket in order and reports whether the user can still read the
 * tickets and what status they ended in. Failures on either path reach the client as a
 * ClientMessageException.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDuplicator;
import com.inet.helpdesk.plugins.attachments.server.ticketlist.AttachmentData;
import com.inet.helpdesk.plugins.attachments.server.ticketlist.TicketAttachmentsContextDependentLoader;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketActionCount;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.plugins.ticketlist.server.data.ExecuteActionRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.ExecuteActionResponse;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Executes an action on tickets.
 *
 */
public class ExecuteActionHandler extends AbstractTicketListHandler<ExecuteActionRequest, ExecuteActionResponse>
{

    /**
     * @return the ticketPage method name
     */
    @Override
    public String getMethodName()
    {
        return "ticketlist.executeaction";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ExecuteActionResponse handleRequest( HttpServletRequest request,
                                                   HttpServletResponse response,
                                                   ExecuteActionRequest input,
                                                   UserAccount currentUser ) throws ClientMessageException
    {
        // Both paths read the first ticket id, so a missing or empty list is rejected before any
        // work is done. The same message is reused below when the user cannot read the ticket to
        // split.
        if( input.getTicketIds() == null || input.getTicketIds().isEmpty() )
        {
            throw new ClientMessageException(
                    TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.createnewticket.notickets" )); //$NON-NLS-1$
        }

        if( input.getActionId().equals( "split" ) )
        {
            try
            {
                // Only the first selected ticket is split; any further ids are ignored on this
                // path.
                final int ticketId = input.getTicketIds().get( 0 );
                // Read permission is checked here because the ticket is then loaded with
                // getReaderForSystem rather than with the current user's getReader.
                if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) )
                {
                    throw new ClientMessageException(
                            TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.createnewticket.notickets" ) ); //$NON-NLS-1$
                }
                final Integer stepId = input.getStepId();
                Map<String, String> values = input.getValues();
                ReaStepTextVO stepText = null;
                String stepContent = values.get( TicketFieldRendererId.htmleditor.name() );
                // Boolean.valueOf is true only for the text "true" in any case, so a missing
                // htmlcontent value means the step content is treated as plain text.
                boolean htmlContent = Boolean.valueOf( values.get( TicketFieldRendererId.htmlcontent.name() ) );
                if( htmlContent )
                {
                    // HTML has its attachment paths corrected for the server before it is prepared
                    // for saving; plain text is converted instead.
                    stepContent = TicketTextFunctions.prepareHtmlTextForSaving(
                            TicketTextFunctions.correctAttachmentPathesForServer( stepContent ) );
                }
                else
                {
                    stepContent = TicketTextFunctions.convertToPlainText( stepContent );
                }
                stepText = ReaStepTextVO.of( stepContent, htmlContent );

                final TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
                // The new ticket starts as a copy of every field the source ticket includes,
                // except FIELD_LINKS. Linking is decided separately further down.
                Set<TicketField<Object>> includedFields = ticket.getIncludedFields();

                final MutableTicketData data = new MutableTicketData();
                for( TicketField<Object> ticketField : includedFields )
                {
                    if( ticketField.equals( Tickets.FIELD_LINKS ) )
                    {
                        continue;
                    }
                    data.put( ticketField, ticket.getValue( ticketField ) );
                }
                // The new ticket sends no automatic mail, and it is dispatched only if the source
                // ticket is dispatched.
                ExtensionArguments actionExtArgs = ExtensionArguments.create();
                actionExtArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NEVER );
                actionExtArgs.put( ExtensionArguments.EXTARG_DISPATCH_NOW,
                                   ExtensionArguments.DispatchNow.ofBooleanFlag( ticket.isDispatched() ) );

                final HashMap<String, String> mandatoryValues = input.getMandatoryValues();
                // Each registered field definition whose edit key appears in the submitted
                // mandatory values writes into the same data that already holds the copied fields.
                // Only in that case is the data also passed as EXTARG_TICKET_DATA.
                if( mandatoryValues != null && !mandatoryValues.isEmpty() )
                {
                    final List<TicketFieldDefinition> fieldDefinitions =
                            DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
                    for( TicketFieldDefinition def : fieldDefinitions )
                    {
                        final FieldEditDefinition editDefinition = def.getEditDefinition();
                        if( editDefinition != null && mandatoryValues.containsKey( editDefinition.getFieldKey() ) )
                        {
                            editDefinition.updateTicketData( data, mandatoryValues );
                        }
                    }
                    actionExtArgs.put( ExtensionArguments.EXTARG_TICKET_DATA, data );
                }

                // The created ticket supplies the new id and the initial step id that the
                // attachment copy below uses as its target.
                TicketVO createdTicket =
                        TicketManager.getManipulator().createTicket( stepText, data, null, actionExtArgs );
                final int newTicketId = createdTicket.getID();

                ServerPluginManager spm = ServerPluginManager.getInstance();
                // copy the non-embedded attachments of the split step to the new ticket
                spm.runIfPluginLoaded( "attachments", () -> new Executable()
                {
                    public void execute()
                    {
                        ArrayList<AttachmentData> attachmentsToCopy = new ArrayList<>();
                        TicketAttachmentsContextDependentLoader.TicketAttachmentsContextDependentLoaderResult result =
                                new TicketAttachmentsContextDependentLoader().load( ticket, Collections.singleton( stepId ) );
                        ArrayList<AttachmentData> attachments = result.getAttachments();
                        for( AttachmentData attachmentData : attachments )
                        {
                            if( stepId.compareTo( attachmentData.getStepId() ) == 0 )
                            {
                                attachmentsToCopy.add( attachmentData );
                            }
                        }
                        ArrayList<AttachmentKey> attachmentKeys = new ArrayList<>();
                        attachmentsToCopy.removeIf( a -> a.isEmbedded() );
                        for( AttachmentData attachmentData : attachmentsToCopy )
                        {
                            // Each key identifies a source file by owner type, owner id, step id
                            // and file name, so the duplicator can find it.
                            attachmentKeys.add( new AttachmentKey( AttachmentOwnerType.getTypeForId( attachmentData.getTypeId() ),
                                                                   attachmentData.getOwnerId(), stepId, Integer.valueOf( -1 ),
                                                                   attachmentData.getFileName() ) );
                        }
                        AttachmentDuplicator duplicator =
                                ServerPluginManager.getInstance().getSingleInstance( AttachmentDuplicator.class );
                        try
                        {
                            // The copies are attached to the new ticket's initial step, which is
                            // the step created from the split text.
                            duplicator.duplicateAttachments( attachmentKeys, AttachmentOwnerType.TicketAttachment,
                                                             newTicketId, createdTicket.getInitialReaStepID(), -1 );
                        }
                        catch( SQLException e )
                        {
                            // A database failure during copying becomes a client message that
                            // includes the created ticket's string form. The ticket itself has
                            // already been created at this point.
                            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.createnewticket.attachment.failed", //$NON-NLS-1$
                                                                                                       String.valueOf( createdTicket ) ) );
                        }
                    }
                } );

                // -35: permission to update the ticket links
                if( ServerOptions.isOptionSet( 65536 )
                        && TicketManager.getTicketActionChecker()
                                        .checkCurrentUserHasPermissionToExecuteAction( -35 )
                        && TicketManager.getTicketActionChecker().checkAktionUpdateTicketData( newTicketId ) == null
                        && TicketManager.getTicketActionChecker().checkAktionUpdateTicketData( ticketId ) == null )
                {
                    TicketManager.getTicketLinking().addBidirectionalLinkBetween( ticketId, newTicketId );
                }

                // The split response carries only the new ticket id, so the client can open the
                // new ticket.
                return new ExecuteActionResponse( Integer.valueOf( newTicketId ) );
            }
            catch( Throwable t )
            {
                // A ClientMessageException is rethrown unchanged so that its localized text
                // reaches the client. Anything else is logged as an error and wrapped with its own
                // message.
                if( t instanceof ClientMessageException )
                {
                    throw (ClientMessageException)t;
                }
                TicketListServerPlugin.LOGGER.error( t );
                throw new ClientMessageException( t.getMessage() );
            }
        }

        try
        {
            Map<String, String> values = input.getValues();
            final MutableReaStepData stepData = new MutableReaStepData();
            // The text is kept mutable and handed to prepareReastepActionData. toVO() is called at
            // each use, so every applyAction call gets the text as it stands at that moment.
            MutableReaStepText stepText = null;
            String stepContent = values.get( TicketFieldRendererId.htmleditor.name() );
            boolean htmlContent = Boolean.valueOf( values.get( TicketFieldRendererId.htmlcontent.name() ) );
            if( htmlContent )
            {
                stepContent = TicketTextFunctions.prepareHtmlTextForSaving(
                        TicketTextFunctions.correctAttachmentPathesForServer( stepContent ) );
            }
            else
            {
                stepContent = TicketTextFunctions.convertToPlainText( stepContent );
            }
            stepText = MutableReaStepText.of( stepContent, htmlContent );

            // The action is resolved by its unique id in the context of the first ticket, and that
            // one ActionVO is applied to every selected ticket.
            final ActionVO action = TicketManager.getTicketActionChecker()
                                                 .getActionByUniqueID( input.getActionId(),
                                                                       input.getTicketIds().get( 0 ) );
            final ExtensionArguments extensionArgs = ExtensionArguments.create();
            // -22: edit the text of a reastep
            if( action.getId() == Actions.AKTION_EDIT_REASTEP_TEXT )
            {
                // For this action, the step to change and a snapshot of the new text are passed as
                // extension data. The snapshot is taken before prepareReastepActionData runs.
                extensionArgs.put( ExtensionArguments.EXTARG_CHANGED_REA_STEP,
                                   ExtensionArguments.EditReastepTextActionExtensionData.create( input.getStepId(),
                                                                                                 stepText.toVO() ) );
            }

            Map<String, String> mandatoryValues = input.getMandatoryValues();
            // The ticket data is created even when there are no mandatory values, because
            // checkCustomMandatoryFields below always receives it.
            MutableTicketData ticketData = new MutableTicketData();
            if( mandatoryValues != null && !mandatoryValues.isEmpty() )
            {
                final List<TicketFieldDefinition> fieldDefinitions =
                        DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
                for( TicketFieldDefinition def : fieldDefinitions )
                {
                    final FieldEditDefinition editDefinition = def.getEditDefinition();
                    if( editDefinition != null && mandatoryValues.containsKey( editDefinition.getFieldKey() ) )
                    {
                        editDefinition.updateTicketData( ticketData, mandatoryValues );
                    }
                }
                extensionArgs.put( ExtensionArguments.EXTARG_TICKET_DATA, ticketData );
            }
            // Every ticket is checked before any ticket is changed, so a veto from an extension
            // aborts the whole batch with no action applied.
            for( Integer ticketId : input.getTicketIds() )
            {
                TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
                checkCustomMandatoryFields( ticket, ticketData, action );
            }

            List<String> additionalCloseActionKeys = input.getAdditionalCloseActionKeys();
            // Either key limits the automatic mail to NO_MAILS_TO_ENDUSER for every ticket in the
            // batch.
            if( additionalCloseActionKeys.contains( "suppressAutoMail" )
                    || additionalCloseActionKeys.contains( "authorizeAndSuppressAutoMail" ) ) //$NON-NLS-1$ //$NON-NLS-2$
            {
                extensionArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL,
                                   TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER );
            }

            // Must run after the extension arguments above are set. Nothing earlier in this method
            // sets EXTARG_APPLY_ANSWER, so the check that follows sees only what this call added.
            ApplyActionRendererProvider.getInstance().prepareReastepActionData( stepData,
                                                                                stepText,
                                                                                extensionArgs,
                                                                                action,
                                                                                values,
                                                                                request,
                                                                                input.getDuration(),
                                                                                input.getAttachments() );

            if( extensionArgs.containsExtArg( ExtensionArguments.EXTARG_APPLY_ANSWER ) )
            {
                // The answer flag set by the provider is replaced with an email action. It
                // defaults to SEND_ONLY, and each close-action key is tried as an
                // AdditionalEmailAction name; the last key that parses wins, and keys that do not
                // parse are skipped.
                ExtensionArguments.AdditionalEmailAction additionalAction =
                        ExtensionArguments.AdditionalEmailAction.SEND_ONLY;
                if( additionalCloseActionKeys != null && !additionalCloseActionKeys.isEmpty() )
                {
                    for( String key : additionalCloseActionKeys )
                    {
                        try
                        {
                            additionalAction = ExtensionArguments.AdditionalEmailAction.valueOf( key );
                        }
                        catch( IllegalArgumentException iae )
                        {
                            // key is not an email action
                        }
                    }
                }
                extensionArgs.put( ExtensionArguments.EXTARG_APPLY_ANSWER, additionalAction );
                Integer stepId = input.getStepId();
                if( stepId != null )
                {
                    // The referenced step is passed only when the request names one; otherwise
                    // only the email action is set.
                    extensionArgs.put( ExtensionArguments.EXTARG_APPLY_ANSWER_REFERENCED_STEP, stepId );
                }
            }

            TicketAccessInformationsProvider ticketAccessInformationsProvider =
                    ServerPluginManager.getInstance().getSingleInstance( TicketAccessInformationsProvider.class );
            // The status starts as the action's target status. After each readable ticket, it is
            // replaced with that ticket's actual status, so the response ends with the status of
            // the last readable ticket.
            int newStatusId = action.getStatusID();
            boolean canReadTicket = true;
            for( Integer ticketId : input.getTicketIds() )
            {
                try
                {
                    // When the user leaves the ticket after success, the ticket is marked read
                    // before the action is applied.
                    if( input.isLeaveTicketAfterSuccess() )
                    {
                        TicketManager.getManipulator().changeTicketStatusToRead( ticketId );
                    }
                    TicketManager.getManipulator().applyAction( ticketId, stepData, stepText.toVO(), action, extensionArgs );
                }
                catch( IllegalArgumentException | IllegalStateException iae )
                {
                    TicketListServerPlugin.LOGGER.debug( iae );
                    throw new ClientMessageException( iae.getMessage() );
                }
                // Read permission is checked after the action, so the answer reflects the ticket's
                // state after the change. A single unreadable ticket makes canReadTicket false for
                // the whole batch.
                if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) )
                {
                    canReadTicket = false;
                }
                else
                {
                    TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
                    if( ticket != null )
                    {
                        newStatusId = ticket.getStatusID();
                    }
                }
                if( input.isLeaveTicketAfterSuccess() )
                {
                    // The client releases its access to this ticket under its client id once the
                    // action has been applied to it.
                    ticketAccessInformationsProvider.leaveTickets( input.getClientID(), new int[]{ ticketId } );
                }
            }
            String actionCountKey = input.getActionCountKey();
            // The per-user action counter is stored in the user field whose key equals
            // actionCountKey. If no such field exists, nothing is counted.
            if( !StringFunctions.isEmpty( actionCountKey ) )
            {
                Optional<UserField<Object>> first =
                        UserManager.getAllFields().stream().filter( f -> actionCountKey.equals( f.getKey() ) ).findFirst();
                if( first.isPresent() )
                {
                    UserField<Object> ticketActionCountField = first.get();
                    TicketActionCount actionCount = (TicketActionCount)currentUser.getValue( ticketActionCountField );
                    if( actionCount == null )
                    {
                        actionCount = new TicketActionCount();
                    }
                    // The counter is increased once per request, not once per ticket. For example,
                    // applying an action to three tickets adds one to that action's count.
                    actionCount.increaseActionCount( action.getUniqueID() );
                    MutableUserData userData = new MutableUserData();
                    userData.put( ticketActionCountField, actionCount );
                    // The updated counter is written back to the account of the current user.
                    UserManager.getInstance().updateUserData( UserManager.getInstance().getCurrentUserAccountID(), userData );
                }
            }
            // "leaveTicket" makes the response report the ticket as unreadable whatever the
            // permission check found.
            if( additionalCloseActionKeys.contains( "leaveTicket" ) )
            {
                canReadTicket = false;
            }
            return new ExecuteActionResponse( canReadTicket, newStatusId );
        }
        catch( Throwable t )
        {
            if( t instanceof ClientMessageException )
            {
                throw (ClientMessageException)t;
            }
            // Validation failures are passed on as client messages without logging; any other
            // unexpected failure is logged as an error first.
            if( t instanceof FieldValidationException )
            {
                throw new ClientMessageException( t.getMessage() );
            }
            TicketListServerPlugin.LOGGER.error( t );
            throw new ClientMessageException( t.getMessage() );
        }
    }

    /**
     * Asks every ApplyActionRendererExtension, in ascending priority, which fields must still be
     * changed before the action. The extensions see a ticket built from the real ticket id, empty
     * attributes and the submitted data, not the ticket's stored values. The first non-empty
     * message from the first extension that returns one is thrown as a ClientMessageException,
     * which aborts the action. A null map or a map of empty texts lets the next extension run.
     */
    private void checkCustomMandatoryFields( TicketVO ticket, MutableTicketData data, ActionVO action )
    {
        List<ApplyActionRendererExtension> aares =
                ServerPluginManager.getInstance().get( ApplyActionRendererExtension.class );
        Collections.sort( aares, ( a, b ) -> Integer.compare( a.getPriority(), b.getPriority() ) );
        TicketVOSingle ticketForFieldCheck =
                TicketVOSingle.create( ticket.getID(), new MutableTicketAttributes(), data );
        for( ApplyActionRendererExtension aare : aares )
        {
            Map<TicketField<?>, String> fieldsToChange =
                    aare.getFieldsToChangeBeforeAction( ticketForFieldCheck, action );
            if( fieldsToChange != null )
            {
                Optional<String> findFirst =
                        fieldsToChange.values().stream().filter( e -> !StringFunctions.isEmpty( e ) ).findFirst();
                if( findFirst.isPresent() )
                {
                    throw new ClientMessageException( findFirst.get() );
                }
            }
        }
    }
}
