/*
 * Produces an AI-drafted reply for one ticket step and merges it into the user's signature
 * template. The constructor loads the step text and resolves the AI communicator.
 * getInstantSuggestion then holds this object's monitor and waits on it while up to three requests
 * run: an optional one that picks the cursor position in the signature, one that extracts keywords
 * through a forced tool, and one that writes the answer from the collected knowledge base. The
 * shared response handler stores each AIResponse and wakes the waiting thread. Tool callbacks fill
 * knowledgeBase, answer and unanswered through the package-private setters, and the wait loop
 * reads those fields.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ai.suggest;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ai.CancelableExecutor;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SuggestExecuter implements CancelableExecutor
{

  private static final String CATEGORY = "Ticketlist Suggestion";

  private static final String AI_CHUNK_EVENT = "ai.progress.chunk";

  private static final String AI_CHUNK_UNANSWERED = "ai.progress.unanswered";

  /**
   * Resolved once when the class loads and shared by every executer for filling placeholders and
   * reading or updating the user signature.
   */
  private static final AutoTextManager AUTO_TEXT_MANAGER = ServerPluginManager.getInstance()
                                                                              .getSingleInstance( AutoTextManager.class );

  /**
   * The one placeholder that makePlaceholderUnique leaves untouched, so insertAnswerInSignature
   * can still find it by this exact text.
   */
  private static final String CURSOR_PLACEHOLDER = "{cursor.position}";

  private static final ConfigValue<String> EXTRA_SUGGEST_INSTRUCTIONS = new ConfigValue<>( TicketListAIStructureProvider.AI_SUGGEST_EXTRA_INSTRUCTIONS );

  private static final ConfigValue<Boolean> SUGGEST_ACTIVE = new ConfigValue<>( TicketListAIStructureProvider.AI_SUGGEST_ACTIVE );

  @Nonnull
  private Communicator communicator;

  @Nonnull
  private final String textContent;

  @Nonnull
  private final ResponseHandler handler;

  /**
   * Generated once per executer. It tags every signature placeholder as {name:guid}, and the same
   * form is passed to fillPlaceholders, so only text that went through makePlaceholderUnique
   * carries it.
   */
  @Nonnull
  private final GUID placeholderId = GUID.generateNew();

  /**
   * Written by the handler under this object's monitor. Null after a wait means no response
   * arrived within the wait or cancelExecution cleared it.
   */
  private AIResponse response;

  private int ticketId;

  private int reaStepID;

  @Nullable
  private String signature;

  @Nullable
  private String clientId;

  private List<FindEmailAnswerPairsAITool.Pair> knowledgeBase;

  private String answer;

  private List<String> unanswered;

  @Nullable
  private Integer signatureCursorPosition;

  /**
   * Set either by cancelExecution or by the suggestion loop when the second request gives no
   * answer. In both cases the plain signature is returned instead of the "timeout" error.
   */
  private boolean canceled;

  /**
   * Collects the streamed tool text of the second request. It is created fresh for each second
   * request.
   */
  private StringBuilder streamResponse;

  /**
   * Throws IllegalStateException when the step has no text, suggestions are switched off, or no
   * communicator resolves for the configured provider. These checks run in that order, so a
   * missing step text is reported even when the feature is off.
   */
  public SuggestExecuter( int ticketId, int reaStepID, @Nullable String clientId ) throws IllegalStateException {
    this.ticketId = ticketId;
    this.reaStepID = reaStepID;
    this.clientId = clientId;
    String textContent = SuggestAIUtils.getReaStepContent( reaStepID );
    if( textContent == null ) {
      throw new IllegalStateException( "no text content" );
    }
    this.textContent = textContent;
    // The handler may run on another thread. It publishes the response under the same monitor that
    // getInstantSuggestion waits on, so notifyAll reaches that wait.
    this.handler = new ResponseHandler()
    {
      @Override
      public void handle( @Nonnull AIResponse response )
      {
        synchronized( SuggestExecuter.this ) {
          SuggestExecuter.this.response = response;
          SuggestExecuter.this.notifyAll();
        }
      }
    };

    AIProviderManager manager = AIProviderManager.getInstance();
    if( !Boolean.TRUE.equals( SUGGEST_ACTIVE.get() ) ) {
      throw new IllegalStateException( "suggest not active" );
    }
    String providerName = TicketListAIStructureProvider.AI_SUGGEST_MANUALPROVIDER.getCurrent();
    Communicator communicator = manager.resolveCommunicator( providerName );
    if( communicator == null ) {
      throw new IllegalStateException( "no AI communucator" );
    }
    this.communicator = communicator;
  }

  /**
   * Returns HTML with the answer placed at the signature's cursor placeholder, or only the
   * converted answer when the signature is null. Every failure surfaces as ClientMessageException,
   * and any other Throwable is wrapped with a user-friendly message. The executer is registered
   * under clientId only while the call runs, and finally removes it again.
   */
  public String getInstantSuggestion( @Nullable String signature ) throws ClientMessageException {
    this.signature = signature;
    try {
      if( clientId != null ) {
        CancelableExecutor.addExecuter( clientId, this );
      }
      // Both the cursor request and the suggestion requests are started while the monitor is held,
      // and wait releases it. A response that arrives before wait is called still blocks until the
      // handler gets the monitor, so no notify can be lost.
      synchronized( this ) {
        // Must run before makePlaceholderUnique, because that rewrite would hide the stored
        // template's placeholders from the equality check in updateStoredSignatureTemplate.
        ensureSignatureContainsCursorPlaceholder();
        this.signature = makePlaceholderUnique( this.signature );
        boolean secondRequest = false;
        sendfirstRequestToAI();
        while( true ) {
          wait( 60_000 );
          // A null response ends the loop. canceled then decides between returning the signature
          // and throwing "timeout".
          if( response == null ) {
            break;
          }

          if( response.getErrorText() != null ) {
            throw new ClientMessageException( response.getErrorText() );
          }

          // Any non-null response text other than the check mark is treated as a message for the
          // user. A null text falls through to the field checks.
          if( !"✅".equals( response.getResponseText() ) && response.getResponseText() != null ) {
            throw new ClientMessageException( response.getResponseText() );
          }

          // Messages queued by addUnanswered are pushed to the client once and then cleared, so a
          // later pass does not resend them.
          if( unanswered != null ) {
            // This runs even when clientId is null and passes it to sendEvent unchanged.
            WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( AI_CHUNK_UNANSWERED, unanswered ) );
            unanswered = null;
          }

          String responseText = answer;
          if( responseText != null ) {
            responseText = SuggestAIUtils.convertMarkdown( responseText );
            if( signature != null ) {
              responseText = insertAnswerInSignature( responseText );
              responseText = AUTO_TEXT_MANAGER.fillPlaceholders( responseText,
                                                                 ticketId,
                                                                 reaStepID,
                                                                 name -> "{" + name + ":" + placeholderId + "}" );
            }
            return responseText;
          }

          // A second answerless response means the model found nothing usable. It is handled like
          // a cancel, so the caller gets the bare signature.
          if( secondRequest ) {
            // second request without answer
            canceled = true;
            break;
          }
          // The loop ends without a second request when the first request produced no knowledge
          // base, and the method then throws "timeout" because canceled is still false.
          List<FindEmailAnswerPairsAITool.Pair> knowledgeBase = this.knowledgeBase;
          if( knowledgeBase == null ) {
            break;
          }
          // Cleared before the next request so that the next wake-up only sees the second
          // request's response.
          response = null;
          secondRequest = true;
          sendSecondRequestToAI( knowledgeBase );
        }
      }
    } catch( ClientMessageException ex ) {
      TicketListAIStructureProvider.LOGGER.debug( ex );
      throw ex;
    } catch( Throwable th ) {
      TicketListAIStructureProvider.LOGGER.debug( th );
      throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( th ), th );
    } finally {
      if( clientId != null ) {
        CancelableExecutor.removeExecuter( clientId );
      }
    }
    // Reached by cancel, by a missing answer, or by a timeout. For example, a cancelled call with
    // signature null returns "", and one with a signature returns it with its tagged placeholders
    // filled.
    if( canceled ) {
      if( this.signature == null ) {
        return "";
      }
      return AUTO_TEXT_MANAGER.fillPlaceholders( this.signature,
                                                 ticketId,
                                                 reaStepID,
                                                 name -> "{" + name + ":" + placeholderId + "}" );
    }
    throw new ClientMessageException( "timeout" );
  }

  int getTicketId()
  {
    return ticketId;
  }

  int getReaStepID()
  {
    return reaStepID;
  }

  /**
   * Stores the pairs that the loop sends to the second request. A second call replaces the earlier
   * list.
   */
  void setKnowledgeBase( @Nonnull List<FindEmailAnswerPairsAITool.Pair> knowledgeBase )
  {
    this.knowledgeBase = knowledgeBase;
    TicketListAIStructureProvider.LOGGER.debug( "Knowledge entries count: ", knowledgeBase.size() );
  }

  void setAnswer( String answer )
  {
    this.answer = answer;
    TicketListAIStructureProvider.LOGGER.debug( "Answer: ", answer );
  }

  /**
   * Ignores empty messages and creates the list lazily. The loop sends it to the client and sets
   * it back to null.
   */
  void addUnanswered( String message )
  {
    if( StringFunctions.isEmpty( message ) ) {
      return;
    }
    if( unanswered == null ) {
      unanswered = new ArrayList<>();
    }
    unanswered.add( message );
    TicketListAIStructureProvider.LOGGER.debug( "Unanswered: ", message );
  }

  /**
   * Rewrites each known placeholder, for example {ticket.id} into {ticket.id:<guid>}, using
   * String.replace so every occurrence changes. cursor.position is skipped so
   * insertAnswerInSignature can still find it.
   */
  private @Nullable String makePlaceholderUnique( @Nullable String signature )
  {
    if( signature == null ) {
      return null;
    }
    for( String placeHolder : AUTO_TEXT_MANAGER.getAllPossiblePlaceholders().keySet() ) {
      if( "cursor.position".equals( placeHolder ) ) {
        continue;
      }
      String originalPlaceholder = "{" + placeHolder + "}";
      String replacePlaceholder = "{" + placeHolder + ":" + placeholderId + "}";
      if( signature != null ) {
        signature = signature.replace( originalPlaceholder, replacePlaceholder );
      }
    }
    return signature;
  }

  /**
   * Asks the model only for keywords. With forceTool set, it must answer through the
   * find-answer-pairs tool instead of writing prose.
   */
  private void sendfirstRequestToAI()
  {
    // The set removes duplicate languages. For example English, German and English become two
    // entries, which %s then prints in HashSet.toString form with no fixed order.
    HashSet<String> languages = new HashSet<>();
    for( Locale locale : new Locale[]{Locale.ENGLISH, Locale.getDefault(), ClientLocale.getThreadLocale()} ) {
      languages.add( locale.getDisplayLanguage( Locale.ENGLISH ) );
    }
    List<@Nonnull AITool> tools = List.of( new FindEmailAnswerPairsAITool( this ) );
    String systemPrompt = String.format( """
            **Role:** You are an assistant for professional customer support.
            **Objective:** Identify and extract relevant keywords and synonyms from the user's message.
            **Instructions:**
            * **Keyword Extraction:** Identify and extract relevant keywords and synonyms from the user's message.
            * Focus on technical terms, product names, error codes, and other support-relevant nouns. Avoid verbs and adjectives.
            * The more specific the terms found in the message, the better as a keyword.
            * **Languages:** Perform keyword extraction in the following languages: **%s**
            * **Tool Usage:** Use the `find_email_answer_pairs` tool to search for relevant historical question/answer pairs. Call the tool with the extracted keywords as input.
            * **Restrictions:**
                * *DO NOT* invent keywords that are not present or clearly implied in the input.
                * You are **FORBIDDEN** from generating an answer yourself.
                * Your only task is to extract keywords and trigger the tool.
            * **Output Format:**
                * Only provide the tool call (e.g., `find_email_answer_pairs` with input).
                * *DO NOT* include any explanation or reasoning.
        """, languages );
    // Configured extra instructions are appended after a blank line and trimmed. Null or blank
    // values add nothing.
    String extra = EXTRA_SUGGEST_INSTRUCTIONS.get();
    if( extra != null && !extra.isBlank() ) {
      systemPrompt = systemPrompt + "\n\n" + extra.trim();
    }
    AIRequest request = new AIRequest( CATEGORY, HtmlConverter.html2text( textContent ), handler, null, tools );
    request.setSystemPrompt( systemPrompt );
    request.setForceTool( true );
    communicator.runRequest( request );
  }

  /**
   * Sends the step text and the knowledge base together as one JSON object. The offered tools
   * deliver the answer and the unanswered parts back through the setters.
   */
  private void sendSecondRequestToAI( @Nonnull List<FindEmailAnswerPairsAITool.Pair> knowledgeBase )
  {
    String systemPrompt = """
                          **Role:** You are an assistant for professional customer support.
                          **Objective:** Your primary goal is to generate a helpful and accurate answer body to customer inquiries.
                          **Instructions:**
                          * **Language:** *ALWAYS* generate the entire answer body in the language of `emailToAnswer`.
                          * **Information Source:** Prefer the provided `knowledgeBase` for factual content. **DO NOT** invent solutions, features, or product capabilities not present in the `knowledgeBase`.
                          * **Output Format:** The answer body must be valid HTML, suitable for use in an email body.
                          * **No Greeting / Sign-off:** The output must contain only the answer body. **DO NOT** include any greeting, salutation, closing phrase, signature, or goodbye sentence.
                          * **Answer Generation:**
                              * Base your reply strictly on facts and solutions found in the `knowledgeBase` (known to the user as the 'information source' or 'Informationsquelle' in German)
                              * **NEVER** use assumptions, invented features, or unsupported solutions.
                              * If the `knowledgeBase` does **not** contain sufficient information for part of the customer's query:
                                  * Clearly and politely state that no information is available for that part from the 'information source'.
                                  * Then, immediately call the tool `no_suitable_answer` for each such part.
                                  * If multiple parts of the question are unanswered, call the tool multiple times (once per unanswered part).
                              * Call the tool `email_answer` with the generated answer body.
                              * If the entire query is unanswerable, return an **empty answer body** to `email_answer` and call `no_suitable_answer` once for each relevant segment.
                          * **Tone and Style:**
                              * Maintain a professional and helpful tone.
                              * Use clear and concise language.
                              * Avoid recommending alternative products.
                              * Structure your answer using paragraphs (`<p>`) and lists (`<ul>`, `<ol>`) if appropriate. Use simple HTML tags and avoid overly complex HTML or CSS in the generated content.
                          * **Completeness:** Ensure the generated answer body fully addresses the user request, but still excludes greeting and sign-off.
                          """;
    String extra = EXTRA_SUGGEST_INSTRUCTIONS.get();
    if( extra != null && !extra.isBlank() ) {
      systemPrompt = systemPrompt + "\n\n" + extra.trim();
    }
    String userText = new Json().toJson( Map.of( "emailToAnswer", HtmlConverter.html2text( textContent ),
                                                 "knowledgeBase", knowledgeBase ) );
    AIRequest request = new AIRequest( CATEGORY, userText, handler, null,
                                       List.of( new EmailAnswerAITool( this ),
                                                new NoSuitableAnswerAITool( this ) ) );
    request.setSystemPrompt( systemPrompt );
    streamResponse = new StringBuilder();
    // Forcing a tool and streaming apply only when a client can receive events. Without a clientId
    // the request runs unforced and unstreamed.
    if( clientId != null ) {
      request.setForceTool( true );
      request.setStreaming( true );
      // Plain text chunks are dropped. Only tool-call chunks are collected and forwarded, because
      // the answer is expected as a tool argument.
      request.setStreamHandler( chunk -> {
      } );
      request.setToolStreamHandler( chunk -> {
        AIChunk aiChunk = new AIChunk();
        streamResponse.append( chunk.getText() );
        aiChunk.text = chunk.getText();
        // Every tool chunk becomes its own client event carrying only that chunk's text.
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( AI_CHUNK_EVENT, aiChunk ) );
      } );
    }
    communicator.runRequest( request );
  }

  @JsonData
  public static class AIChunk
  {
    private String id;

    private String text;
  }

  /**
   * Inserts the cursor placeholder only when a signature exists and lacks it. The position comes
   * from one blocking AI request, and the result is written back to the stored template so later
   * calls can skip that request.
   */
  private void ensureSignatureContainsCursorPlaceholder() throws ClientMessageException, InterruptedException {
    String currentSignature = signature;
    if( currentSignature == null || currentSignature.contains( CURSOR_PLACEHOLDER ) ) {
      return;
    }

    int cursorPosition = determineCursorPosition( currentSignature );
    String updatedSignature = insertCursorPlaceholderAt( currentSignature, cursorPosition );
    updateStoredSignatureTemplate( currentSignature, updatedSignature );
    signature = updatedSignature;
  }

  /**
   * Must be called while holding the monitor, since it calls wait. Unlike the suggestion loop, a
   * null response here always throws "timeout", including after cancelExecution.
   */
  private int determineCursorPosition( @Nonnull String template ) throws ClientMessageException, InterruptedException {
    signatureCursorPosition = null;
    response = null;
    sendCursorPositionRequestToAI( template );
    while( true ) {
      wait( 60_000 );
      if( response == null ) {
        throw new ClientMessageException( "timeout" );
      }

      if( response.getErrorText() != null ) {
        throw new ClientMessageException( response.getErrorText() );
      }

      if( !"✅".equals( response.getResponseText() ) && response.getResponseText() != null ) {
        throw new ClientMessageException( response.getResponseText() );
      }

      Integer cursorPosition = signatureCursorPosition;
      // A response with null text and no error is not final, so the loop waits again. Only the
      // check mark accepts the position set by the tool.
      if( "✅".equals( response.getResponseText() ) ) {
        response = null;

        if( cursorPosition == null ) {
          throw new ClientMessageException( "No cursor position provided" );
        }

        // in html move the cursor in front of the tag it points into, so no tag gets split
        if( template.contains( "<html>" ) ) {
          // Example: in "<html><p>Hi</p></html>" a position of 10 falls inside "Hi", and
          // lastIndexOf moves it to 6, the start of "<p>". If no '<' lies before the position, the
          // result is -1 and the clamp below turns it into 0.
          cursorPosition = template.lastIndexOf( '<', cursorPosition );
        }
        return Math.max( 0, Math.min( cursorPosition, template.length() ) );
      } else { // wait for the next response
        response = null;
      }
    }
  }

  /**
   * The template goes in a fenced code block so the model can count indices against the exact
   * string. forceTool requires it to answer through the cursor-position tool.
   */
  private void sendCursorPositionRequestToAI( @Nonnull String template )
  {
    String systemPrompt = """
                              **Role:** You are an assistant for professional customer support templates.
                              **Objective:** Determine the most natural insertion position for an answer body inside the provided template.
                              **Instructions:**
                              * You will receive the template as a fenced markdown code block.
                              * Return only the insertion index by calling `signature_cursor_position`.
                              * The index must be zero-based (0 being the first non-space and non-linebreak character of the code block) and valid for the exact provided template string.
                              * Prefer placing the cursor right after any greeting/salutation block and before any closing/signature block when present.
                              * If there is no greeting, choose the most natural start of the editable answer area.
                              * Do not rewrite the template. Do not output prose.
                          """;
    String userText = "Template to analyze:\n```\n" + template + "\n```";
    AIRequest request = new AIRequest( CATEGORY,
                                       userText,
                                       handler,
                                       null,
                                       List.of( new SignatureCursorPositionAITool( this ) ) );
    request.setSystemPrompt( systemPrompt );
    request.setForceTool( true );
    communicator.runRequest( request );
  }

  void setSignatureCursorPosition( int cursorPosition )
  {
    this.signatureCursorPosition = cursorPosition;
    TicketListAIStructureProvider.LOGGER.debug( "Signature cursor position: ", signatureCursorPosition );
  }

  /**
   * Example: with signature "Hi,{cursor.position}Bye" and answer "X", the result is
   * "Hi,X{cursor.position}Bye", so the placeholder stays after the inserted answer. Without a
   * placeholder, the answer is appended at the end.
   */
  private @Nonnull String insertAnswerInSignature( @Nonnull String aiAnswer )
  {
    String currentSignature = signature;
    if( currentSignature == null ) {
      return aiAnswer;
    }

    int cursorIndex = currentSignature.indexOf( CURSOR_PLACEHOLDER );
    if( cursorIndex < 0 ) {
      return currentSignature + aiAnswer;
    }

    return currentSignature.substring( 0, cursorIndex ) + aiAnswer + currentSignature.substring( cursorIndex );
  }

  private @Nonnull String insertCursorPlaceholderAt( @Nonnull String template, int cursorPosition )
  {
    // Clamps out-of-range positions. For example, 50 on a 20-character template appends the
    // placeholder at the end, and -3 puts it at the start.
    int safePosition = Math.max( 0, Math.min( cursorPosition, template.length() ) );
    return template.substring( 0, safePosition ) + CURSOR_PLACEHOLDER + template.substring( safePosition );
  }

  /**
   * Writes back only when the stored user signature still matches the template that was analysed,
   * so a signature edited or replaced in the meantime is kept. All other fields are copied
   * unchanged.
   */
  private void updateStoredSignatureTemplate( @Nonnull String previousTemplate, @Nonnull String updatedTemplate )
  {
    AutoTextVO currentSignature = AUTO_TEXT_MANAGER.getAutoUserSignature();
    if( currentSignature == null || !previousTemplate.equals( currentSignature.getContentText() ) ) {
      return;
    }

    AutoTextVO updatedSignature = AutoTextVO.of( currentSignature.getId(),
                                                 currentSignature.getUserId(),
                                                 currentSignature.getLabel(),
                                                 currentSignature.getTyp(),
                                                 updatedTemplate,
                                                 currentSignature.getShortcut(),
                                                 currentSignature.getGroupLabel(),
                                                 currentSignature.getMemberships() );
    try {
      AUTO_TEXT_MANAGER.update( updatedSignature );
    } catch( SQLException ex ) {
      // A failed update is only logged. The suggestion still uses the updated signature for this
      // call.
      TicketListAIStructureProvider.LOGGER.debug( ex );
    }
  }

  /**
   * Wakes any waiting thread with a null response. The suggestion loop then returns the signature,
   * while a pending cursor-position wait throws "timeout".
   */
  @Override
  public void cancelExecution()
  {
    synchronized( this ) {
      response = null;
      canceled = true;
      notifyAll();
    }
  }

}
