/*
 * Returns an instant AI summary of one ticket when the summarize feature is switched on in
 * configuration. handleRequest checks that setting on every call, then hands the ticket ID and
 * client ID to a new SummarizeExecuter and returns its instant summary.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider;
import com.inet.helpdesk.plugins.ticketlist.server.ai.summarize.SummarizeExecuter;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetSummarizeTicketWithAIReponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetSummarizeTicketWithAIRequest;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Returns an AI generated summary for a ticket.
 */
public class GetSummarizeTicketWithAI extends AbstractTicketListHandler<GetSummarizeTicketWithAIRequest, GetSummarizeTicketWithAIReponse>
{
    private static final ConfigValue<Boolean> SUMMARIZE_ACTIVE = new ConfigValue<>( TicketListAIStructureProvider.AI_SUMMARIZE_ACTIVE );

    /**
     * {@inheritDoc}
     */
    @Override
    protected GetSummarizeTicketWithAIReponse handleRequest( HttpServletRequest request, HttpServletResponse response, GetSummarizeTicketWithAIRequest input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        // Boolean.TRUE.equals treats both false and null as disabled, so an unset value also
        // rejects the request with a client message.
        if( !Boolean.TRUE.equals( SUMMARIZE_ACTIVE.get() ) )
        {
            throw new ClientMessageException( "AI summarize is disabled" );
        }

        String clientId = input.getClientId();
        Integer ticketId = input.getTicketId();
        // A fresh executer is built for each request; the boxed ticket ID is passed exactly as the
        // request gives it.
        SummarizeExecuter summarizeExecuter = new SummarizeExecuter( ticketId, clientId );
        String instantSummary = summarizeExecuter.getInstantSummary();

        return new GetSummarizeTicketWithAIReponse( instantSummary );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "ticketpage.summarizeTicketWithAI";
    }

}
