/*
 * Builds the reply recipients for an e-mail answer from chosen steps of a ticket and returns them
 * as JSON, together with the ticket's sender setting. handleRequest loads the ticket and keeps
 * only the requested step IDs that belong to it. It then visits those steps from highest to lowest
 * ID and, depending on the request flag, collects either the sender alone or the sender plus all
 * To, CC and BCC addresses. One set of e-mail addresses is shared across all steps and all three
 * lists, so each address appears at most once in the whole result; filterAndConverRecipients both
 * reads and fills that set.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.EmailUserVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.EmailUser;
import com.inet.helpdesk.plugins.ticketlist.api.data.RecipientsCombined;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetStepEmailUsersCombinedRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetStepEmailUsersCombinedResponse;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class GetStepEmailUsersCombined extends AbstractTicketListHandler<GetStepEmailUsersCombinedRequest, GetStepEmailUsersCombinedResponse>
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "ticketlist.getstepemailuserscombined";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected GetStepEmailUsersCombinedResponse handleRequest( HttpServletRequest request, HttpServletResponse response, GetStepEmailUsersCombinedRequest input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        // The three lists stay empty when no step IDs are sent or the flag is null or unknown, so
        // the response then carries only the sender data.
        ArrayList<EmailUser> recipientsTo = new ArrayList<>();
        ArrayList<EmailUser> recipientsCC = new ArrayList<>();
        ArrayList<EmailUser> recipientsBCC = new ArrayList<>();

        TicketReader ticketReader = TicketManager.getReader();
        String flag = input.getFlag();
        int ticketId = input.getTicketId();

        TicketVO ticket = null;
        try
        {
            // An AccessDeniedException here is reported to the client with the invalid-ticket-ID
            // message rather than as a permission error.
            ticket = TicketManager.getReader().getTicket( ticketId );
        }
        catch ( AccessDeniedException ade )
        {
            throw new ClientMessageException(
                    TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.novalidticketid" ) );
        }

        List<Integer> stepIds = input.getStepIds();

        if( stepIds != null )
        {
            Set<Integer> availableStepsIds = new HashSet<>();
            // Collects the IDs of every step returned for this ticket with bundle steps included;
            // only requested IDs in this set are kept.
            List<ReaStepVO> reaStepVOs = ticketReader.getReaStepsForTicket( ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS );
            for( ReaStepVO step : reaStepVOs )
            {
                availableStepsIds.add( step.getID() );
            }

            // holds the email address of the sender\recipients that has been already added
            HashSet<String> addedMailAddresses = new HashSet<>();

            // remove the steps that belong to another ticket or not exist anymore
            stepIds.removeIf( id -> !availableStepsIds.contains( id ) );

            // sort the steps ids in descending order to obtain the most pervious author of a ticket correctly
            stepIds.sort( Comparator.reverseOrder() );

            // Example: requested [4, 9, 12], where 12 belongs to another ticket, gives the order
            // 9, 4; the sender of step 9 is added before that of step 4, and if both share an
            // address only step 9's entry remains.
            for( Integer stepId : stepIds )
            {
                ReaStepVO reaStep = ticketReader.getReaStep( stepId );
                if( reaStep == null )
                {
                    continue;
                }

                ReaStepEmailUsersVO reaStepEmailUsers = ticketReader.getReaStepEmailUsers( stepId );
                // A null flag skips every step, so the lists stay empty; a step without e-mail
                // user data is skipped on its own.
                if( flag == null || reaStepEmailUsers == null )
                {
                    continue;
                }

                switch ( flag )
                {
                    case "reply":

                        // For reply, only the step's sender goes to To and its recipients are
                        // ignored.
                        EmailUserVO senderVO = reaStepEmailUsers.getSender();

                        // add the sender only once
                        if( senderVO != null && !addedMailAddresses.contains( senderVO.getEmailAddress() ) )
                        {
                            // The shown name comes from createPublicDisplayName over display name
                            // and address; the two middle fields are passed as empty strings.
                            recipientsTo.add( new EmailUser( senderVO.getAccountID(), TicketFunctions.createPublicDisplayName( senderVO.getDisplayName(), senderVO.getEmailAddress() ), "", "", senderVO.getEmailAddress() ) );
                            addedMailAddresses.add( senderVO.getEmailAddress() );
                        }

                        break;
                    case "replyall":

                        senderVO = reaStepEmailUsers.getSender();

                        // add the sender only once
                        if( senderVO != null && !addedMailAddresses.contains( senderVO.getEmailAddress() ) )
                        {
                            recipientsTo.add( new EmailUser( senderVO.getAccountID(), TicketFunctions.createPublicDisplayName( senderVO.getDisplayName(), senderVO.getEmailAddress() ), "", "", senderVO.getEmailAddress() ) );
                            addedMailAddresses.add( senderVO.getEmailAddress() );
                        }

                        // add the recipients only once
                        recipientsTo.addAll( filterAndConverRecipients( reaStepEmailUsers.getTo(), addedMailAddresses ) );
                        recipientsCC.addAll( filterAndConverRecipients( reaStepEmailUsers.getCc(), addedMailAddresses ) );
                        recipientsBCC.addAll( filterAndConverRecipients( reaStepEmailUsers.getBcc(), addedMailAddresses ) );

                        break;
                    default:
                       // nothing to do
                }
            }
        }

        // The sender offered in the reply comes from the ticket, not from the chosen steps, and is
        // paired with the current value of the custom-sender setting.
        return new GetStepEmailUsersCombinedResponse( new Json().toJson(
                new RecipientsCombined(
                        ApplyActionRendererProvider.getInstance().getSender( ticket ),
                        ApplyActionRendererProvider.SENDER_ALLOW_CUSTOM.get(),
                        recipientsTo,
                        recipientsCC,
                        recipientsBCC ) ) );
    }

    /**
     * Returns the recipients whose address is not yet in the set and adds each returned address to
     * it. Because a sequential stream runs filter and map element by element, a later duplicate in
     * the same list is already seen: a To list of a, b, a yields only a and b. The set is changed
     * as a side effect, so the caller's order of calls decides which list keeps a shared address.
     */
    private @Nonnull Collection<@Nonnull EmailUser> filterAndConverRecipients(List<EmailUserVO> recipients, HashSet<String> addedMailAddresses )
    {
        return recipients.stream()
                .filter( t -> !addedMailAddresses.contains( t.getEmailAddress() ) )
                .map( t -> {
                    // add recipient so it is not added twice
                    addedMailAddresses.add( t.getEmailAddress() );
                    return new EmailUser( t.getAccountID(), TicketFunctions.createPublicDisplayName( t.getDisplayName(), t.getEmailAddress() ), "", "", t.getEmailAddress() );
                })
                .collect( Collectors.toList() );
    }
}
