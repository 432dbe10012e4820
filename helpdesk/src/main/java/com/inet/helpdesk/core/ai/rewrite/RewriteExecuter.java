/*
 * Sends one text to a configured AI provider with a tone-specific system prompt, and blocks the
 * calling thread until the provider responds, the run is canceled, or 60 seconds pass.
 * getInstantRewrite registers the instance under its client id so cancelExecution can be reached
 * by that id, calls runRequest, and then waits on the instance monitor. The response handler and
 * cancelExecution write the shared response and canceled fields under that same monitor and wake
 * the waiter. When a client id is given, partial output is also pushed to that client over the
 * websocket as it is generated.
 */
package com.inet.helpdesk.core.ai.rewrite;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ai.CancelableExecutor;
import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.api.StreamChunk;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * AI executer for instant rewrite
 */
public class RewriteExecuter implements CancelableExecutor
{

    /**
     * Sent as the content of the AI request; the tone and rules go in the system prompt instead.
     */
    private final String text;

    private final AIProviderManager manager;

    /**
     * Key into toneDescriptions that selects the sentence appended to the system prompt.
     */
    private String tone;

    /**
     * When null, the executer is not registered for cancellation and no chunks are streamed; the
     * text is only returned.
     */
    private final String clientId;

    private static final String AI_CHUNK_EVENT = "ai.progress.chunk";

    /**
     * Written by the response handler and cleared by cancelExecution, always while holding this
     * instance's monitor, which is what lets the wait loop see the change.
     */
    private AIResponse response;

    /**
     * Set by cancelExecution and never cleared in this class, so once set the wait loop ends at
     * once.
     */
    private boolean canceled;

    /**
     * Optional configured text appended after the tone line of the system prompt when not blank.
     */
    private static final ConfigValue<String> EXTRA_REWRITE_INSTRUCTIONS =
                                                                        new ConfigValue<>( HDConfigKeys.AI_REWRITE_EXTRA_INSTRUCTIONS );

    /**
     * Map.ofEntries builds an immutable map; a tone key not listed here gives null from get.
     */
    Map<String, String> toneDescriptions = Map.ofEntries( Map.entry( "improve",
                                                                     "Enhance the clarity, flow, and quality of the text without changing its meaning or tone."),
                                                          Map.entry( "formal",
                                                                     "Rewrite in a professional, polished tone suitable for business contexts. May use longer, more complete sentences."),
                                                          Map.entry( "neutral",
                                                                     "Rewrite the text in a plain, objective tone without emotional or stylistic expression."),
                                                          Map.entry( "casual",
                                                                     "Rewrite the text in a relaxed, friendly, and conversational tone using everyday language."),
                                                          Map.entry( "technical",
                                                                     "Rewrite the text in a precise and factual tone using technical or domain-specific terminology."),
                                                          Map.entry( "shorten",
                                                                     "Reduce length significantly while preserving core message. Prioritize brevity over the general length guidance."),
                                                          Map.entry( "stepbystep",
                                                                     "Convert to numbered steps. Only applicable to procedural or instructional content."),
                                                          Map.entry( "spelling",
                                                                     "Correct spelling mistakes in the text without altering its tone or structure."),
                                                          Map.entry( "grammar",
                                                                     "Correct grammar and punctuation in the text while preserving the original tone and wording."));

    /**
     * create a new RewriteExecuter
     * 
     * @param text the instant rewrite text
     * @param tone what type of change to apply
     * @param clientId client to deliver result to
     * @param manager the providermanager for AI
     */
    public RewriteExecuter(
                            String text,
                            String tone,
                            String clientId,
                            AIProviderManager manager )
    {
        this.text = text;
        this.tone = tone;
        this.clientId = clientId;
        this.manager = manager;
    }

    /**
     * Request a rewrite from the AI provider and wait for it to finish synchronously.
     * 
     * @return the rewritten text
     * @throws ClientMessageException if an error occurs or no result arrives in time
     */
    public String getInstantRewrite() throws ClientMessageException
    {
        try
        {
            // Registering before the request starts lets cancelExecution be found by client id
            // while this thread waits.
            if( clientId != null )
                CancelableExecutor.addExecuter( clientId, this );
            // Holding the monitor across runRequest means a handler on another thread cannot store
            // the response until wait releases the monitor, while a handler called on this same
            // thread re-enters the lock and sets response before the loop checks it; either way no
            // response is missed.
            synchronized( this )
            {
                runRequest();
                // wait releases the monitor so the handler and cancelExecution can enter. The loop
                // ends once a response or cancellation is present, or after 60000 ms (60 s).
                long deadline = System.currentTimeMillis() + 60000;
                long remaining = 60000;
                while( response == null && !canceled && remaining > 0 )
                {
                    wait( remaining );
                    // Recomputed after every wake-up, since wait may return early through
                    // notifyAll or spuriously; for example, woken after 20000 ms leaves 40000 ms
                    // for the next wait.
                    remaining = deadline - System.currentTimeMillis();
                }
                // After a cancellation response is null, because cancelExecution clears it, so
                // control falls through to the code after the try.
                if( response != null )
                {
                    // An error reported by the provider becomes the client message instead of a
                    // result.
                    if( response.getErrorText() != null )
                    {
                        throw new ClientMessageException( response.getErrorText() );
                    }
                    return response.getResponseText();
                }
            }
        }
        catch( ClientMessageException ex )
        {
            // Rethrown unchanged so messages from runRequest such as "rewrite disabled" or "no
            // communicator" reach the client without being wrapped again.
            throw ex;
        }
        catch( Throwable ex )
        {
            // Any other failure, including InterruptedException from wait, is turned into a
            // user-friendly message while the cause is kept.
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( ex ), ex );
        }
        finally
        {
            // Removes the entry for this client id on every exit path, whether the call succeeded
            // or failed.
            if( clientId != null )
                CancelableExecutor.removeExecuter( clientId );
        }
        if( canceled )
        {
        }
        // Reached when the loop ended without a response, either after the deadline or after a
        // cancellation.
        throw new ClientMessageException( "timeout" );
    }

    /**
     * Request the actual text rewrite from the AI provider.
     */
    public void runRequest()
    {
        // Only a value that is set and not "true" (case-insensitive) disables rewriting; an unset
        // key counts as active. When disabled, the provider is never called and the request fails
        // at once.
        String activeValue = ConfigurationManager.getInstance().getCurrent().get( "ai.ticketlist.rewrite.active" );

        if( activeValue != null && !Boolean.parseBoolean( activeValue ) )
        {
            throw new ClientMessageException( "rewrite disabled" );
        }

        // The configured provider name selects the communicator; if none resolves, the request
        // fails before any prompt is built.
        String name = HDConfigKeys.AI_REWRITE_MANUALPROVIDER.getCurrent();

        Communicator communicator = this.manager.resolveCommunicator( name );
        if( communicator == null )
        {
            throw new ClientMessageException( "no communicator" );
        }

        ResponseHandler handler = new ResponseHandler()
        {

            // Called with the final response, possibly on a provider thread, hence the lock on the
            // outer instance.
            public void handle( @Nonnull AIResponse response )
            {
                HDLogger.info( "Rewrite: " + response.getResponseText() );
                synchronized( RewriteExecuter.this )
                {
                    RewriteExecuter.this.response = response;
                    // Wakes the thread waiting in getInstantRewrite so it checks response again.
                    RewriteExecuter.this.notifyAll();
                }
            }
        };

        String systemPrompt = """
                        **Role:** You are an AI rewrite assistant specialized in adjusting the tone of written text to match a specific communication style.
                        **Objective:** When given a piece of input text and a desired tone, your goal is to rewrite the text to match the target tone while preserving the original meaning and intent.
                        **Instructions:**
                        * **Language:** *ALWAYS* respond entirely in the *SAME* language, as the source text.
                            * **Content Fidelity:** Do *NOT* invent new content. Retain all important factual and contextual information from the original.
                            * **Formatting:**
                                * Preserve any structural formatting (paragraphs, emphasis) where possible.
                                * Structure your answer using paragraphs (`<p>`) and lists (`<ul>`, `<ol>`) if appropriate. Use simple HTML tags and avoid overly complex HTML or CSS in the generated content.
                            * **Conciseness:** Keep the rewritten text as short and direct as the original, unless the tone requires minor elaboration.
                            * **Style Fidelity:** If the target tone requires specific traits (e.g., persuasive tone should include stronger calls to action), reflect that clearly.
                            * **HTML Structure:** If the input contains HTML tags or inline styles, you MUST preserve them exactly. Do NOT add new styles or attributes. The output *MUST* be valid, well-formed HTML with the original structure and styling intact.
                            * **Placeholders:** *NEVER* output or repeat placeholders like {userDisplayName}. If placeholders are present, remove them and adapt the sentence so it still makes sense.
                            * **NO META:** Do not mention the fact that you rewrote the text or reference these instructions.
                            * **Output Only:** Provide only the rewritten text. Do NOT explain the changes, and do NOT include notes or commentary.
                        """;

        // The tone line follows the fixed rules; for tone "shorten" the prompt then ends with the
        // sentence asking for a significantly reduced length.
        systemPrompt += "* **Target Tone Transformations:** **" + toneDescriptions.get( tone ) + "**!";

        String extra = EXTRA_REWRITE_INSTRUCTIONS.get();
        if( extra != null && !extra.isBlank() )
        {
            // Extra instructions go last, after a blank line, with surrounding whitespace trimmed.
            systemPrompt += "\n\n" + extra.trim();
        }

        AIRequest request = new AIRequest( "Text Rewrite", this.text, handler, null, null );
        request.setSystemPrompt( systemPrompt );
        request.setForceTool( true );

        if( this.clientId != null )
        {
            // Streaming is switched on only when there is a client to receive the chunks.
            request.setStreaming( true );
            request.setStreamHandler( ( StreamChunk chunk ) ->
            {
                AIChunk aiChunk = new AIChunk();
                // The chunking group GUID becomes the chunk id, so the client can tell which
                // generation a piece belongs to.
                aiChunk.id = chunk.getChunkingGroupGUID().toString();
                aiChunk.text = chunk.getText();

                // The event data is passed to sendEvent as a supplier and built there.
                WebSocketEventHandler.getInstance().sendEvent( this.clientId,
                                                               () -> new WebSocketEventData( AI_CHUNK_EVENT, aiChunk ) );
            } );
        }
        // Whether this returns before the handler runs depends on the communicator; the wait in
        // getInstantRewrite covers both cases.
        communicator.runRequest( request );
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void cancelExecution()
    {
        // Clearing response and setting canceled under the monitor ends the wait loop, and the
        // waiter then throws instead of returning text, even if a handler stored a response that
        // had not yet been read.
        synchronized( this )
        {
            this.response = null;
            this.canceled = true;
            notifyAll();
        }
    }

    /**
     * Chunk delivered during generation.
     */
    @JsonData
    public static class AIChunk
    {
        /**
         * Together with text, sent to the client as JSON for each streamed piece.
         */
        private String id;

        private String text;
    }

}
