/*
 * Builds a plain-text history of one ticket and sends it to the AI communicator chosen by the
 * manual summarize setting. The history holds the subject, then the non-blank content of each step
 * in end-date order. The calling thread then blocks until an answer arrives, the run is canceled
 * or sixty seconds pass. The AI callback and cancelExecution share the response and canceled
 * fields and wake the waiting thread through this object's monitor. While it waits, the executer
 * is registered under the client id so that a cancel from that client reaches it, and it is
 * unregistered in the finally block.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ai.summarize;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.helpdesk.core.ai.CancelableExecutor;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider;
import com.inet.helpdesk.plugins.ticketlist.server.ai.suggest.SuggestAIUtils;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;

/**
 * Lets the configured AI provider summarize the history of a ticket. A run can be canceled from the client.
 */
public class SummarizeExecuter implements CancelableExecutor {

    private static final String CATEGORY = "Ticketlist Summarize";

    private final int           ticketId;

    @Nullable
    private final String        clientId;

    /**
     * Set by the AI callback under this object's lock; null means no answer has arrived yet.
     */
    private AIResponse          response;

    /**
     * Set only by cancelExecution; a canceled run returns an empty string instead of throwing.
     */
    private boolean             canceled;

    /**
     * Creates the executer.
     * @param ticketId the id of the ticket to summarize
     * @param clientId the id of the client that can cancel the run, or null
     */
    public SummarizeExecuter( int ticketId, @Nullable String clientId ) {
        this.ticketId = ticketId;
        this.clientId = clientId;
    }

    /**
     * Asks the AI for the summary and waits for it (at most a minute).
     * @return the summary
     * @throws ClientMessageException if the ticket can not be read, no AI provider is available, the AI answers with an
     *             error or the time runs out
     */
    @Nonnull
    public String getInstantSummary() throws ClientMessageException {
        // The permission check comes before any read, so nothing of the ticket is loaded for a
        // user who may not read it.
        if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) ) {
            throw new ClientMessageException( "no access to ticket " + ticketId );
        }
        TicketReader reader = TicketManager.getReader();
        TicketVO ticket = reader.getTicket( ticketId );
        if( ticket == null ) {
            throw new ClientMessageException( "ticket not found: " + ticketId );
        }
        Communicator communicator = AIProviderManager.getInstance().resolveCommunicator( TicketListAIStructureProvider.AI_SUMMARIZE_MANUALPROVIDER.getCurrent() );
        if( communicator == null ) {
            throw new ClientMessageException( "no AI communicator" );
        }

        StringBuilder history = new StringBuilder();
        history.append( "Subject: " ).append( ticket.getSubject() ).append( "\n\n" );
        List<ReaStepVO> steps = reader.getReaStepsForTicket( ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS );
        // Steps are ordered by end date, and the step id breaks ties, so steps that end at the
        // same time keep a stable order.
        steps.sort( Comparator.comparingLong( ReaStepVO::getEndDate ).thenComparingInt( ReaStepVO::getID ) );
        for( ReaStepVO step : steps ) {
            String text = SuggestAIUtils.getReaStepContent( step.getID() );
            // A step without text adds no header either, so the prompt holds only steps that have
            // content.
            if( text == null || text.isBlank() ) {
                continue;
            }
            history.append( "--- " ).append( step.getActionLabel() ).append( " (" ).append( step.getDisplayName() ).append( ")\n" );
            history.append( text ).append( "\n\n" );
        }

        // The callback may run on another thread; it stores the response and wakes the waiter
        // under the same lock the waiting loop holds.
        AIRequest request = new AIRequest( CATEGORY, history.toString(), aiResponse -> {
            synchronized( this ) {
                response = aiResponse;
                notifyAll();
            }
        }, null, null );
        request.setSystemPrompt( "Summarize the following ticket history for a support agent: the request, what was done and the current state. "
                        + "Answer in the language of the ticket, in plain text, and keep personal data out of the summary." );
        try {
            if( clientId != null ) {
                CancelableExecutor.addExecuter( clientId, this );
            }
            // runRequest is called while holding the lock, so a callback from another thread
            // blocks until wait releases the monitor and cannot notify before the loop is waiting.
            synchronized( this ) {
                communicator.runRequest( request );
                // The deadline is fixed once and each wakeup recomputes what is left, so spurious
                // wakeups do not extend it; waking after 20 s leaves a wait of 40 s.
                long end = System.currentTimeMillis() + 60_000;
                while( response == null && !canceled ) {
                    long wait = end - System.currentTimeMillis();
                    if( wait <= 0 ) {
                        break;
                    }
                    wait( wait );
                }
            }
        } catch( InterruptedException e ) {
            // The interrupt flag is restored; with no response and no cancel the method then
            // throws the timeout error.
            Thread.currentThread().interrupt();
        } finally {
            if( clientId != null ) {
                CancelableExecutor.removeExecuter( clientId );
            }
        }
        // Cancel is checked first, so a canceled run returns "" even if an answer arrived in the
        // meantime.
        if( canceled ) {
            return "";
        }
        if( response == null ) {
            throw new ClientMessageException( "timeout" );
        }
        if( response.getErrorText() != null ) {
            throw new ClientMessageException( response.getErrorText() );
        }
        String text = response.getResponseText();
        // A null response text gives an empty summary; otherwise the text is passed through
        // SuggestAIUtils.convertMarkdown.
        return text == null ? "" : SuggestAIUtils.convertMarkdown( text );
    }

    @Override
    public synchronized void cancelExecution() {
        // notifyAll wakes the waiting loop at once instead of letting it run until the deadline.
        canceled = true;
        notifyAll();
    }
}
