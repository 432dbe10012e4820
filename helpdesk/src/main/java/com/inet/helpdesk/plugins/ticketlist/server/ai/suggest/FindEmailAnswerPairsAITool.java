/*
 * Lets an AI model look up earlier problem/solution pairs for a list of keywords and hands them to
 * the SuggestExecuter through setKnowledgeBase instead of returning them. The configured source
 * selects knowledge base articles, past tickets, or both interleaved; without the knowledge base
 * plugin or permission it is always tickets. For tickets, a fuzzy search over step texts picks one
 * hit per other ticket, and each of those tickets is summarized by a nested AI request whose
 * forced inner tool returns the pairs. Summaries are cached per ticket in TicketSummaryCache. The
 * executer also supplies the current ticket and step IDs, which are excluded from the results.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ai.suggest;

import static com.inet.editor.HtmlConverter.html2text;
import static com.inet.helpdesk.plugins.knowledgebase.api.Article.ArticleKeys.ARTICLE_PROBLEM;
import static com.inet.helpdesk.plugins.knowledgebase.api.Article.ArticleKeys.ARTICLE_SOLUTION;
import static com.inet.helpdesk.plugins.knowledgebase.api.Article.ArticleKeys.ARTICLE_TITLE;
import static com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider.AI_SUGGEST_ACTIVE;
import static com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider.AI_SUGGEST_CONTEXT_SIZE;
import static com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider.AI_SUGGEST_MANUALPROVIDER;
import static com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider.AI_SUGGEST_SOURCE;
import static com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider.KB_PLUGIN_ENABLED;
import static com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider.LOGGER;
import static com.inet.lib.util.StringFunctions.isEmpty;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.ticketlist.server.ai.summarize.TicketSummaryCache;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.search.FuzzySearch;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FindEmailAnswerPairsAITool implements AITool {

  /**
   * Tool name the model uses to call this tool; package-visible so other classes in the package
   * can refer to it.
   */
  static final  String NAME           = "find_answers";

  /**
   * Key of the single required parameter that carries the search keywords.
   */
  private static final  String KEYWORDS       = "keywords";

  private static final int    MAX_STEP_SIZE       = 10000;

  private static final ConfigValue<String>  SUGGEST_SOURCE              = new ConfigValue<>(AI_SUGGEST_SOURCE);
  /**
   * Caps the number of tickets collected, articles read and merged pairs returned.
   */
  private static final ConfigValue<Integer> SUGGEST_CONTEXT_SIZE        = new ConfigValue<>(AI_SUGGEST_CONTEXT_SIZE);
  private static final ConfigValue<Boolean> SUGGEST_ACTIVE              = new ConfigValue<>(AI_SUGGEST_ACTIVE);
  
  /**
   * Supplies the current ticket and step IDs to exclude and receives the resulting pair list.
   */
  private SuggestExecuter   executer;

  FindEmailAnswerPairsAITool(SuggestExecuter executer) {
    this.executer = executer;
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @Override
  public @Nonnull String getDescription() {
    return "Finds knowledge entries for given keywords";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of(new ParameterDescription(KEYWORDS, "The list of possible keywords. Also add synonyms for a better result.", ParameterType.string) );
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  @Override
  public @Nullable String call(@Nonnull Map<String, Object> parameters) throws AIToolException {
    // A missing keywords parameter becomes an empty string, and a non-string value is turned into
    // text with toString.
    String keywords = parameters.getOrDefault(KEYWORDS, "").toString();
    LOGGER.debug("Keywords: ", keywords);

    // The configured source only counts when the knowledge base plugin is enabled and the current
    // user holds the knowledgeBase permission; otherwise the source is "ticketlist". For example,
    // a configured "knowledgebase" seen by a user without that permission still yields a
    // ticket-only search.
    String source = KB_PLUGIN_ENABLED && SystemPermissionChecker.checkAccess(Permission.valueOf("knowledgeBase")) ?
                    SUGGEST_SOURCE.get() : "ticketlist";
    // Only "ticketlist" skips the article search, so "knowledgebase" and every other configured
    // value query the knowledge base.
    List<Pair> kbAnswers = switch (source) {
      case "ticketlist" -> new ArrayList<>();
      default -> getPairsFromKnowledgebase(keywords);
    };
    // Only "knowledgebase" skips the ticket search, so "ticketlist" and every other value search
    // earlier steps and summarize their tickets.
    List<Pair> emailAnswers = switch (source) {
      case "knowledgebase" -> new ArrayList<>();
      default -> {
        TicketReader ticketReader = TicketManager.getReader();
        IndexSearchEngine<Integer> reaStepSearchEngine = ticketReader.getReaStepSearchEngine();
        // restrict the search to steps with specific action IDs
        SearchCommand baseCommand = new SearchCommand( "reastepactionid",
                                                       SearchCondition.SearchTermOperator.IN, List.of(-9, 4) );
        // exclude the step that is currently being written
        baseCommand.addFilter( ( id ) -> !Integer.valueOf( executer.getReaStepID() ).equals( id ) );
        // Runs fuzzy matching against the "reasteptext" field, limited to the steps that pass
        // baseCommand.
        FuzzySearch<Integer> search = new FuzzySearch<>( reaStepSearchEngine, baseCommand, "reasteptext" );

        // The hits are walked in the order returned, and that order decides which tickets are kept
        // once the context size is reached.
        List<Integer> steps = search.searchBest( keywords, 0.2f );
        // Maps each ticket to its first matching step. The LinkedHashMap keeps the search-hit
        // order for the summarizing loop, which reads only the keys.
        LinkedHashMap<Integer,Integer> ticketFirstStepMap = new LinkedHashMap<>();
        // Holds only the current ticket, so steps of the ticket being answered never count.
        Set<Integer> currentTicketSet = new HashSet<>();
        currentTicketSet.add(executer.getTicketId());
        for( Integer reaStepID : steps ) {
          // do not return the message we are currently writing
          if( executer.getReaStepID() == reaStepID ) {
            continue;
          }
          ReaStepVO reaStep;
          // A step the current user may not read is skipped without logging.
          try {
            reaStep = ticketReader.getReaStep( reaStepID );
          } catch( AccessDeniedException ade ) {
            continue;
          }
          // limit one for each ticket and not for current ticket
          Integer ticketID = reaStep.getBunID();
          if( currentTicketSet.contains( ticketID ) ) {
            continue;
          }
          if( !ticketFirstStepMap.containsKey( ticketID ) ) {
            ticketFirstStepMap.put( ticketID, reaStepID );
          }
          // The size is checked after inserting. With a context size of 3, the loop stops once a
          // third distinct ticket is recorded, and it always keeps at least one ticket even when
          // the size is 0.
          if( ticketFirstStepMap.size() >= SUGGEST_CONTEXT_SIZE.get() ) {
            break;
          }
        }

        emailAnswers = new ArrayList<>();
        // A missing maximum becomes 0, which turns off the token trimming in
        // summarizeTicketWithAI.
        long maxContentSize = (Long) parameters.getOrDefault(AITool.MAX_CONTENT_SIZE_KEY, 0L);
        // Tickets are summarized one at a time in search order. A failure on one ticket is logged
        // and the remaining tickets are still processed.
        for( Integer ticketID : ticketFirstStepMap.keySet() ) {
          try {
            List<Pair> summaries = summarizeTicketWithAI( ticketID, ticketReader, maxContentSize );

            if( summaries != null ) {
              emailAnswers.addAll( summaries );
            }
          } catch( Exception ex) {
            LOGGER.warn( "Failed to summarize ticket " + ticketID, ex );
          }
        }
        yield emailAnswers;
      }
    };
    // Chooses the list the executer receives: articles for "knowledgebase", ticket summaries for
    // "ticketlist", and an interleaved merge of both for any other value.
    executer.setKnowledgeBase( switch( source ) {
      case "knowledgebase" -> kbAnswers;
      case "ticketlist" -> emailAnswers;
      default -> merge( kbAnswers, emailAnswers );
    } );

    // Results reach the caller only through the executer, so the model gets no text back from this
    // tool.
    return null;
  }

  /**
   * Fuzzy searches article problem, solution and title, turns the HTML of problem and solution
   * into plain text, and uses the title when the problem is empty. It stops once the context size
   * is reached, which is checked after adding, so at least one pair is kept when any article
   * matches. A ServerDataException aborts the whole lookup through ErrorCode.throwAny.
   */
  private @Nonnull List<Pair> getPairsFromKnowledgebase( @Nonnull String keywords ) throws AIToolException {
    KnowledgeBaseConnector knowledgebase = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
    FuzzySearch<Integer> search = knowledgebase.createFuzzySearch( ARTICLE_PROBLEM, ARTICLE_SOLUTION, ARTICLE_TITLE );
    List<Integer> articles = search.search(keywords);
    ArrayList<Pair> pairs = new ArrayList<>();
    for( Integer articleId : articles ) {
      try {
        Article article = knowledgebase.getArticle( articleId );
        String problem = html2text( article.getProblem() );
        String answer = html2text( article.getSolution() );
        if( isEmpty( problem ) ) {
          problem = article.getTitle();
        }
        pairs.add( new Pair( problem, answer ) );
        if( SUGGEST_CONTEXT_SIZE.get() <= pairs.size() ) {
          break;
        }
      } catch( ServerDataException ex ) {
        throw ErrorCode.throwAny( ex );
      }
    }
    return pairs;
  }

  /**
   * Interleaves the two lists element by element and then cuts the result to the context size;
   * null lists count as empty. For example, [a1,a2,a3] and [b1] give a1,b1,a2,a3, and with a
   * context size of 3 the result becomes a1,b1,a2.
   */
  private @Nonnull List<Pair> merge( List<Pair> list1, List<Pair> list2 ) {
    if( list1 == null ) {
      list1 = List.of();
    }
    if( list2 == null ) {
      list2 = List.of();
    }

    List<Pair> merged = new ArrayList<>();

    // list with the larger size
    int maxSize = Math.max( list1.size(), list2.size() );

    for( int i = 0; i < maxSize; i++ ) {
      if( i < list1.size() ) {
        merged.add( list1.get( i ) );
      }
      if( i < list2.size() ) {
        merged.add( list2.get( i ) );
      }
    }

    // trim the alternating result to the configured context size
    if( SUGGEST_CONTEXT_SIZE.get() < merged.size() ) {
      // Clearing the subList view removes the surplus tail from merged in place.
      merged.subList( SUGGEST_CONTEXT_SIZE.get(), merged.size() ).clear();
    }

    return merged;
  }

  /**
   * Builds the history entry for one step as a map with the author's display name under "user" and
   * the plain text under "text". It returns null when the step has no text record, or when the
   * text is empty before or blank after HTML conversion, so such steps drop out of the history.
   */
  private @Nullable Map<String, Object> generateEntryForReaStep( TicketVO ticket, @Nonnull ReaStepVO step, TicketReader reader ) {
    ReaStepTextVO reaStepText = reader.getReaStepText( step.getID() );
    if( reaStepText != null ) {
      String stepContent = reaStepText.getText();
      if( isEmpty( stepContent ) ) {
        return null;
      }
      String plainText = html2text( stepContent );
      if( plainText == null || plainText.isBlank() ) {
        return null; // nothing to analyze
      }
      Map<String, Object> result = new HashMap<>();
      result.put( "user", step.getDisplayName() );
      result.put( "text", plainText );
      return result;
    }
    return null; // no step content
  }

  /**
   * Use AI to summarize the ticket into Problem/Solution pairs.
   * The summarized entry will be stored in a cache.
   */
  private @Nullable List<Pair> summarizeTicketWithAI( int ticketId, TicketReader ticketReader, long maxContentSize ) {
    // Returns null when suggestions are inactive, the ticket is missing, no communicator exists
    // for an uncached ticket, no step has usable text, the model does not answer within 60
    // seconds, or it yields no pairs. Any exception is logged and also ends in null.
    try {
      AIProviderManager manager = AIProviderManager.getInstance();
      // Comparing with Boolean.TRUE treats an unset value as inactive.
      if( !Boolean.TRUE.equals( SUGGEST_ACTIVE.get() ) ) {
        return null; // AI is not active
      }

      String providerName = AI_SUGGEST_MANUALPROVIDER.getCurrent();
      Communicator communicator = manager.resolveCommunicator( providerName );

      TicketVO ticket = ticketReader.getTicket( ticketId );
      if( ticket == null ) {
        return null;
      }

      // The cache is consulted before the communicator check, so cached summaries are returned
      // even when no AI provider can be resolved.
      List<Map<String, String>> cachedArticle = TicketSummaryCache.getInstance().getKBDescEntries( ticketId );
      if( cachedArticle != null ) {
        // Cached maps are turned back into pairs, and entries whose problem and solution are both
        // empty are dropped.
        return cachedArticle.stream().map( FindEmailAnswerPairsAITool::createPairFromCacheEntry ).filter( pair -> pair != null ).collect( Collectors.toList());
      }

      if( communicator == null ) {
        LOGGER.warn( "No AI communicator available for ticket summarization" );
        return null;
      }

      List<ReaStepVO> stepsForTicket = ticketReader.getReaStepsForTicket( ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS );

      // Drops steps with the AKTION_ANLAGE_LOESCHEN action and orders the rest by end date, with
      // the step ID breaking ties so equal dates keep a fixed order.
      List<Map<String, Object>> steps = stepsForTicket.stream().
              filter( step -> step.getActionID() != Actions.AKTION_ANLAGE_LOESCHEN ).
              sorted( ( step1, step2 ) -> {
                int diff = Long.compare( step1.getEndDate(), step2.getEndDate() );
                if( diff != 0 ) {
                  return diff;
                }
                return Integer.compare( step1.getID(), step2.getID() );
              } ).
              map( rea -> generateEntryForReaStep( ticket, rea, ticketReader ) ).
              filter( m -> m != null ).
              collect( Collectors.toList() );

      if( steps.isEmpty() ) {
        return null;
      }

      // Trimming is done only when a positive maximum is given and is measured with
      // AITool.getEstimatedTokenCount on each step text.
      if( maxContentSize > 0 ) {
        long totalContentSize = 0;
        for( Map<String, Object> step : steps ) {
          String text = (String) step.get( "text" );
          if( text != null ) {
            totalContentSize += AITool.getEstimatedTokenCount( text );
          }
        }

        long targetSize = (long) (maxContentSize * 2.0 / 3.0);

        // Drops middle steps until the estimate is at most the maximum or only two steps remain.
        // For example, with a maximum of 900 and five steps of 300 each (1500), the step at index
        // 2 goes (1200), then index 2 of the four remaining (900), and the loop ends at 900.
        while( totalContentSize > maxContentSize && steps.size() > 2 ) {
          // Remove from middle to preserve the start and the most recent context
          int centerIndex = steps.size() / 2;
          Map<String, Object> removedStep = steps.remove( centerIndex );

          // Subtract its size
          String text = (String) removedStep.get( "text" );
          if( text != null ) {
            totalContentSize -= AITool.getEstimatedTokenCount( text );
          }

          // Stop once the size has dropped to the target range
          if( totalContentSize <= targetSize ) {
            break;
          }
        }
      }

      // The trimmed list of user/text maps is serialized and appended to the system prompt as the
      // ticket history.
      String historyJson = new Json().toJson( steps );

      // Filled by the inner tool's call and read only after the wait below has finished.
      final List<Pair> pairResults = new ArrayList<>();
      // A one-element array acts as both the response slot and the lock object, because the
      // anonymous handler cannot assign a local variable.
      AIResponse[] responseHolder = new AIResponse[1];

      ResponseHandler handler = new ResponseHandler() {
        @Override
        public void handle(@Nonnull AIResponse response) {
          // Stores the response and wakes the thread waiting on the same lock after runRequest.
          synchronized( responseHolder ) {
            responseHolder[0] = response;
            responseHolder.notifyAll();
          }
        }
      };

      // The only tool offered to the nested request; setForceTool makes the model answer through
      // it.
      List<@Nonnull AITool> tools = List.of( new AITool() {
        @Override
        public String getName() {
          return "createKnowledgeBaseEntry";
        }

        @Override
        public String getDescription() {
          return "creates a knowledge base entry";
        }

        @Override
        public @Nonnull List<ParameterDescription> getRequiredParameters() {
          return List.of( new ParameterDescription( "entries",
                                                    "One or more reusable question/answer entries extracted from the ticket. Create a separate entry for each independent customer topic and preserve concrete reusable facts such as item names, prices, quantities, error codes, and configuration values.",
                                                    ParameterType.objectarray,
                                                    List.of( new ParameterDescription( "problem", "The concrete customer question or problem for this one topic", ParameterType.string ),
                                                             new ParameterDescription( "solution", "The concrete supporter answer or solution for this one topic", ParameterType.string ) ),
                                                    new ArrayList<>() ) );
        }

        @Override
        public @Nonnull List<ParameterDescription> getOptionalParameters() {
          return new ArrayList<>();
        }

        @Override
        public @Nullable Object call( Map<String, Object> parameters ) throws AIToolException {
          // Each call replaces the earlier results, so only the entries from the last tool call
          // are kept.
          pairResults.clear();
          Object entriesObj = parameters.get( "entries" );
          // Accepts the described entries array of problem/solution maps, ignoring elements that
          // are not maps or that hold two empty values.
          if( entriesObj instanceof List<?> entries ) {
            for( Object entryObj : entries ) {
              if( entryObj instanceof Map<?, ?> entry ) {
                Pair pair = createPairFromRawEntry( entry );
                if( pair != null ) {
                  pairResults.add( pair );
                }
              }
            }
          } else {
            // If entries is not a list, it falls back to top-level problem and solution parameters
            // as a single pair.
            Pair pair = createPair( parameters.get( "problem" ), parameters.get( "solution" ) );
            if( pair != null ) {
              pairResults.add( pair );
            }
          }
          return null;
        }
      } );

      AIRequest request = new AIRequest( "Ticket Analysis", ticketId + "", handler, null, tools );
      String systemPrompt = """
                            Analyze this ticket history and extract reusable customer-support knowledge.

                            Call the createKnowledgeBaseEntry tool with an `entries` array. Each entry must contain one `problem` and one `solution`.

                            Rules:
                            * Create a separate entry for each independent customer topic in the ticket history.
                            * Do not collapse unrelated topics into one primary summary.
                            * Preserve concrete reusable facts that are needed to answer future tickets: product or item names, prices, quantities, exact error messages, error codes, configuration values, field names, and ordered steps.
                            * Keep personal data, customer names, email addresses, account numbers, and exact timestamps out of the entries.
                            * Prefer concise text, but do not omit concrete item-level facts just to make the entry shorter.
                            * Use plain text in the `problem` and `solution` values.

                            Ticket history:
                            """ + historyJson;

      request.setSystemPrompt( systemPrompt );
      // Forcing the tool means the pairs come from the structured parameters rather than from free
      // text.
      request.setForceTool( true );

      communicator.runRequest( request );

      synchronized( responseHolder ) {
        try {
          // The null check before waiting covers a response that was already delivered during
          // runRequest. The wait is limited to 60000 ms.
          if( responseHolder[0] == null ) {
            responseHolder.wait( 60000 ); // wait max 60 seconds
          }
        } catch( InterruptedException e ) {
          // Restores the interrupt flag so callers further up can still see the interruption.
          Thread.currentThread().interrupt();
        }
      }

      if( responseHolder[0] == null ) {
        LOGGER.warn( "AI did not return a problem/solution for ticket " + ticketId );
        return null;
      }

      // Nothing is cached when no pairs were extracted, so the next lookup for this ticket asks
      // the model again.
      if( pairResults.isEmpty() ) {
        return null;
      }

      // Caches the pairs as problem/solution string maps, the same shape that
      // createPairFromCacheEntry reads back.
      TicketSummaryCache.getInstance().putKBDescEntries( ticketId, pairResults.stream().map( FindEmailAnswerPairsAITool::createCacheEntry ).collect( Collectors.toList() ) );

      return new ArrayList<>( pairResults );
    } catch( Exception ex ) {
      LOGGER.error( "Error summarizing ticket " + ticketId, ex );
    }

    return null;
  }

  private static @Nonnull Map<String, String> createCacheEntry( @Nonnull  Pair pair ) {
    Map<String, String> entry = new HashMap<>();
    entry.put( "problem", pair.customerQuestion() );
    entry.put( "solution", pair.supporterAnswer() );
    return entry;
  }

  private static @Nullable Pair createPairFromCacheEntry( @Nonnull Map<String, String> entry ) {
    return createPair( entry.get( "problem" ), entry.get( "solution" ) );
  }

  private static @Nullable Pair createPairFromRawEntry( @Nonnull Map<?, ?> entry ) {
    return createPair( entry.get( "problem" ), entry.get( "solution" ) );
  }

  /**
   * Null inputs become empty strings and other values are converted from HTML to plain text. Null
   * is returned only when both results are empty, and a null from html2text is stored as an empty
   * string.
   */
  private static @Nullable Pair createPair( @Nullable Object problemObj, @Nullable Object solutionObj ) {
    String problem = problemObj == null ? "" : html2text( problemObj.toString() );
    String solution = solutionObj == null ? "" : html2text( solutionObj.toString() );
    if( isEmpty( problem ) && isEmpty( solution ) ) {
      return null;
    }
    return new Pair( problem == null ? "" : problem, solution == null ? "" : solution );
  }

  /**
   * Unit passed to the executer: a customer question with its supporter answer, marked for JSON
   * serialization.
   */
  @JsonData
  record Pair( @Nonnull String customerQuestion, @Nonnull String supporterAnswer ) {}
}
