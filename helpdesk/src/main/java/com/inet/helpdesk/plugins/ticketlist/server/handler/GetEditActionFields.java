/*
 * Builds the setup for the dialog that applies an action to one or more tickets: initial field
 * values, renderer IDs, extra close actions, effort settings, auto texts and their attachments,
 * mandatory fields and field conditions. An empty or missing ticket list gets an empty answer. The
 * action ID "split" builds the dialog from the first ticket with the edit-step-text action and
 * takes no write access. Any other action first takes write access to every ticket and checks the
 * action against each one, then builds the dialog from the first ticket. Write locks stay held on
 * success and are released only when something in that path fails, after which the error reaches
 * the client as a ClientMessageException.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.config.autotext.handler.AutoTextAttachmentHelper;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.AutoTextDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.AdditionalCloseActions;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.plugins.ticketlist.api.fieldconditions.FieldConditionManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetEditActionFieldsData;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetEditActionFieldsResponse;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class GetEditActionFields extends AbstractTicketListHandler<GetEditActionFieldsData, GetEditActionFieldsResponse>
{

    /**
     * Used on both the split path and the general path; its result supplies the mandatory fields
     * and edit hints, and it receives the map returned as mandatory values.
     */
    private final MandatoryFieldsEvaluatorForGetEditActionFields mandatoryFieldsEvaluator;

    /**
     * Used only on the general path, to attach the field conditions of the chosen action for all
     * selected tickets.
     */
    private FieldConditionManager fieldConditionManager;

    public GetEditActionFields( @Nonnull MandatoryFieldsEvaluatorForGetEditActionFields mandatoryFieldsEvaluator,
                                @Nonnull FieldConditionManager fieldConditionManager )
    {
        this.mandatoryFieldsEvaluator = mandatoryFieldsEvaluator;
        this.fieldConditionManager = fieldConditionManager;
    }

    @Override
    public String getMethodName()
    {
        return "ticketpage.geteditactionfields";
    }

    @Override
    protected GetEditActionFieldsResponse handleRequest( HttpServletRequest request, HttpServletResponse response, GetEditActionFieldsData input, UserAccount currentUser )
        throws ClientMessageException, ServerDataException
    {
        // A null or empty ticket list skips every lookup and lock, and goes to the empty response
        // at the end.
        if (input.getTicketIds() != null && !input.getTicketIds().isEmpty())
        {
            // The action ID must be set whenever ticket IDs are given, because it is compared here
            // without a null check.
            if (input.getActionId().equals( "split" ))
            {
                // Case for split ticket dialog
                int firstTicketId = input.getTicketIds().get( 0 );
                TicketVO firstTicket = TicketManager.getReaderForSystem().getTicket( firstTicketId );
                // Passed to the evaluator when it runs; for a ticket that is not dispatched it
                // stays empty, and so does the default field list.
                HashMap<String, String> mandatoryValues = new HashMap<>();
                MandatoryFieldsEvaluatorForGetEditActionFields.MandatoryFieldsList mandatoryFields = new MandatoryFieldsEvaluatorForGetEditActionFields.MandatoryFieldsList();
                if (firstTicket.isDispatched())
                {
                    // only check dispatched tickets
                    mandatoryFields = mandatoryFieldsEvaluator.evaluate( ActionManager.getInstance().get( Actions.AKTION_AUTORISIEREN ), input.getTicketIds(), mandatoryValues );
                }
                // The split dialog always uses the edit-step-text action on the first ticket,
                // whatever the tickets are; step ID and flag are passed on from the request.
                HashMap<String, String> initialProperties = ApplyActionRendererProvider.getInstance()
                                                                                       .getInitialProperties( input.getClientId(), ActionManager.getInstance()
                                                                                                                                               .get( Actions.AKTION_EDIT_REASTEP_TEXT ),
                                                                                                              firstTicket, input.getStepId(),
                                                                                                              input.getFlag(), null, null );
                List<String> renderers = ApplyActionRendererProvider.getInstance().getRendererIds( ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ), firstTicket );
                List<AdditionalCloseActions> additionalCloseActions = new ArrayList<>();
                List<AutoTextDescription> autoTexts = new ArrayList<>();

                // The split dialog gets no attachments, no effort editing, no duration and no
                // field conditions.
                return new GetEditActionFieldsResponse( initialProperties, null, renderers, additionalCloseActions, false, null, autoTexts, null,
                                                        mandatoryFields.getFields(), mandatoryValues, mandatoryFields.getEditHints(), null );
            }
            else
            {
                // get ticket access provider
                TicketAccessInformationsProvider ticketAccessInformationsProvider = ServerPluginManager.getInstance()
                                                                                                                                          .getSingleInstance( TicketAccessInformationsProvider.class );

                // check if the request comes from the details page if only one id exists
                boolean isInTicketDetailsPage = false;
                // Only a single selected ticket can count as opened on its details page; with two
                // or more tickets this stays false.
                if (input.getTicketIds().size() == 1)
                {
                    TicketAccessInfo ticketAccessInfo = ticketAccessInformationsProvider.getTicketAccessInfo( input.getTicketIds().get( 0 ) );
                    if (ticketAccessInfo != null)
                    {
                        // The client counts as viewing the ticket if it holds one of its read
                        // sessions or, failing that, its write session.
                        boolean present = ticketAccessInfo.getReadSessions().stream().filter( s -> input.getClientId().equals( s.getClientID() ) ).findAny().isPresent();
                        if (!present)
                        {
                            TicketAccessInfo.TicketAccessor writeSession = ticketAccessInfo.getWriteSession();
                            present = writeSession != null && input.getClientId().equals( writeSession.getClientID() );
                        }
                        isInTicketDetailsPage = present;
                    }
                }
                ActionVO action;
                try
                {
                    // Write access is taken ticket by ticket. If the third of five tickets fails,
                    // the first two are already locked, and the catch block below releases them.
                    for ( Integer ticketId : input.getTicketIds() )
                    {
                        boolean accessTicketWrite = ticketAccessInformationsProvider.accessTicketWrite( input.getClientId(), ticketId );
                        if (!accessTicketWrite)
                        {
                            throw new ClientMessageException(
                                                              TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.lock.failed", String.valueOf( ticketId ) ) );
                        }
                        // The action is resolved for each ticket ID, so the check runs against
                        // that ticket's own form of the action.
                        action = TicketManager.getTicketActionChecker().getActionByUniqueID( input.getActionId(), ticketId );
                        ActionCheckError errorMessage = TicketManager.getTicketActionChecker().checkAction( action, ticketId );
                        if (errorMessage != null)
                        {
                            throw new ClientMessageException( errorMessage.getErrorMessage() );
                        }
                    }
                    int firstTicketId = input.getTicketIds().get( 0 );
                    TicketVO firstTicket = TicketManager.getReaderForSystem().getTicket( firstTicketId );
                    // The action is resolved again for the first ticket, and that ticket alone
                    // decides the dialog's content for the whole selection.
                    action = TicketManager.getTicketActionChecker().getActionByUniqueID( input.getActionId(), firstTicketId );
                    HashMap<String, String> initialProperties = ApplyActionRendererProvider.getInstance()
                                                                                           .getInitialProperties( input.getClientId(),
                                                                                                                  action,
                                                                                                                  firstTicket,
                                                                                                                  input.getStepId(),
                                                                                                                  input.getFlag(),
                                                                                                                  null, null );
                    List<String> renderers = ApplyActionRendererProvider.getInstance().getRendererIds( action, firstTicket );
                    List<AdditionalCloseActions> additionalCloseActions = ApplyActionRendererProvider.getInstance()
                                                                                                     .getAdditionalCloseActions( action, firstTicket,
                                                                                                                                 isInTicketDetailsPage );
                    // Effort can be edited except for the comment and edit-step-text actions, or
                    // when the effort-time setting holds 2.
                    boolean supportsEditDuration = action.getId() != Actions.AKTION_KOMMENTAR && action.getId() != Actions.AKTION_EDIT_REASTEP_TEXT &&
                                                   2 != ApplyActionRendererProvider.EFFORTTIME.get();
                    if (!HDUsersAndGroups.isSupporter( currentUser ))
                    {
                        // end users cannot change the effort, despite they can execute this action
                        supportsEditDuration = false;
                    }
                    // Both stay null unless filled below: auto texts only when the manager returns
                    // a list, and initial attachments only from a signature.
                    List<SavedAttachmentData> initialAttachments = null;
                    List<AutoTextDescription> autoTexts = null;
                    HashMap<Integer, List<SavedAttachmentData>> autoTextAttachments = new HashMap<>();
                    AutoTextManager autoTextManager = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
                    List<AutoTextVO> autoTextVOs = autoTextManager.getAutoTexts( input.getTicketIds().get( 0 ), input.getStepId(), action.getId() );
                    if (autoTextVOs != null)
                    {
                        autoTexts = TicketFunctions.convertAutoTexts( autoTextVOs );

                        // Attachments are looked up only when the "attachments" plugin is loaded;
                        // the map is keyed by auto text ID.
                        if (ServerPluginManager.getInstance().isPluginLoaded( "attachments" ))
                        {
                            for ( AutoTextVO autoTextVO : autoTextVOs )
                            {
                                List<SavedAttachmentData> attachments = AutoTextAttachmentHelper.getAutoTextAttachments( autoTextVO.getId() );
                                autoTextAttachments.put( autoTextVO.getId(), attachments );
                            }
                        }
                        // A signature is added only for the send-email action or for actions that
                        // set the email-sent status.
                        if (action.getId() == Actions.AKTION_EMAIL_SENDEN || Status.EMAIL_GESENDET == action.getStatusID())
                        {
                            AutoTextVO signature = autoTextManager.getAutoUserSignature( input.getTicketIds().get( 0 ), input.getStepId() );
                            if (signature != null && ServerPluginManager.getInstance().isPluginLoaded( "attachments" ))
                            {
                                initialAttachments = AutoTextAttachmentHelper.getAutoTextAttachments( signature.getId() );
                                if (!initialAttachments.isEmpty() && input.getStepId() != null)
                                {
                                    ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText( input.getStepId() );
                                    //if there is step vo and it has no html content we  need to set embedded to false, because it wont work in none html text (pdf)
                                    if (reaStepText != null && !reaStepText.hasHtmlContent())
                                    {
                                        //we need to mark it to not be embedded, since this is out of html content
                                        initialAttachments.forEach( a -> a.setEmbedded( false ) );
                                    }
                                }
                                // pre-render attachments
                                initialProperties.put( TicketFieldRendererId.attachments.name(),
                                                       String.valueOf( initialAttachments.size() ) );
                            }
                        }
                    }
                    // A custom end date for the duration is allowed unless the action ID or its
                    // target status is in one of the two exclusion sets.
                    boolean allowsCustomEndDate = !ApplyActionRendererProvider.ACTIONS_WITHOUT_CUSTOM_DURATION_ENDDATE.contains( action.getId() ) &&
                                                  !ApplyActionRendererProvider.STATUS_WITHOUT_CUSTOM_DURATION_ENDDATE.contains( action.getStatusID() );

                    HashMap<String, String> mandatoryValues = new HashMap<>();
                    // Mandatory fields are evaluated over all selected tickets, not just the first
                    // one used for the rest of the dialog.
                    MandatoryFieldsEvaluatorForGetEditActionFields.MandatoryFieldsList mandatoryFields = mandatoryFieldsEvaluator.evaluate( action, input.getTicketIds(),
                                                                                                                                            mandatoryValues );
                    // The duration is sent without start or end values, carrying only whether a
                    // custom end date is allowed.
                    return new GetEditActionFieldsResponse( initialProperties, initialAttachments, renderers, additionalCloseActions, supportsEditDuration,
                                                            new EditDuration( null, null, allowsCustomEndDate ), autoTexts, autoTextAttachments,
                                                            mandatoryFields.getFields(), mandatoryValues, mandatoryFields.getEditHints(),
                                                            fieldConditionManager.getConditionsForAction( action, input.getTicketIds() ) );
                }
                catch ( Throwable t )
                {
                    // Client messages, such as a failed lock or a failed action check, pass
                    // through unchanged. Any other throwable is logged and wrapped in a
                    // user-friendly ClientMessageException.
                    try
                    {
                        if (t instanceof ClientMessageException)
                        {
                            throw t;
                        }
                        HDLogger.error( t );
                        throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( t ) );
                    }
                    finally
                    {
                        // on failure, give up the write locks again
                        if (input.getTicketIds().size() == 1)
                        {
                            // With one ticket, access drops back to read so the client keeps
                            // viewing it; with several, leaveAllTickets is called for the client
                            // ID.
                            ticketAccessInformationsProvider.accessTicketRead( input.getClientId(), input.getTicketIds().get( 0 ) );
                        }
                        else
                        {
                            ticketAccessInformationsProvider.leaveAllTickets( input.getClientId() );
                        }
                    }
                }
            }
        }
        else
        {
            // The answer for an empty selection uses empty collections for the lists and maps, and
            // null for the attachment, duration and condition parts.
            Map<String, String> initialProperties = new HashMap<>();
            List<String> renderers = Collections.emptyList();
            List<AdditionalCloseActions> additionalCloseActions = Collections.emptyList();
            List<AutoTextDescription> autoTexts = Collections.emptyList();
            ArrayList<FieldEditDescription> mandatoryFields = new ArrayList<>();
            HashMap<String, String> mandatoryValues = new HashMap<>();
            HashMap<String, String> mandatoryEditHints = new HashMap<>();
            return new GetEditActionFieldsResponse( initialProperties, null, renderers, additionalCloseActions, false, null, autoTexts, null, mandatoryFields,
                                                    mandatoryValues, mandatoryEditHints, null );
        }
    }
}
