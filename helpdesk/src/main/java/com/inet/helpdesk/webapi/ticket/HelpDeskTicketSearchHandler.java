/*
 * Runs a text search over tickets, limited by the global search view of the current user. It
 * returns one page of ticket IDs together with search suggestions and a flag that tells whether
 * more results follow. The request supplies the query, paging and locale. The search command is
 * built from the view's restrictions followed by the text query. While suggestions are gathered
 * and the response is written, the thread locale is switched to the request's locale and restored
 * afterwards. An AvailableSearchTags child handler shares the same search engine.
 */
package com.inet.helpdesk.webapi.ticket;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.webapi.data.HelpDeskTicketSearchRequestData;
import com.inet.helpdesk.webapi.data.HelpDeskTicketSearchResponseData;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.AvailableSearchTags;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.search.SuggestedValue;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Searches for tickets
 */
@Tag(name = "Tickets", description = "Operations for managing HelpDesk tickets")
public class HelpDeskTicketSearchHandler extends RequestHandler<HelpDeskTicketSearchRequestData, Set<Integer>> {

  /**
   * The handler name
   */
  public static final String REQUEST_HANDLER_NAME = "search";

  /**
   * new HelpDeskTicketSearchHandler
   */
  public HelpDeskTicketSearchHandler() {
    super(REQUEST_HANDLER_NAME);
    // The lambda fetches the search engine each time the child handler asks for it, not when this
    // constructor runs.
    registerRequestHandler(new AvailableSearchTags(() -> TicketManager.getReader().getSearchEngine()));
  }

  public String getHelpPageKey() {
    return "webapi.ticket.search";
  }

  @Operation(
      summary = "Search tickets",
      description = "Search for tickets using a query string with optional field filters. Returns matching tickets and search suggestions.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Search completed successfully",
              content = @Content(schema = @Schema(implementation = HelpDeskTicketSearchResponseData.class))
              ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid search request or no query specified"
              ),
          @ApiResponse(
              responseCode = "401",
              description = "User not logged in"
              )
          }
      )
  @Override
  public Set<Integer> handle(@Nonnull HttpServletRequest request,
                             @Nonnull HttpServletResponse response,
                             @Nullable HelpDeskTicketSearchRequestData requestData, boolean previewModeEnabled)
      throws IOException {
    if (requestData == null) {
      throw new ClientMessageException("No request data was sent to specify the search query.");
    }
    String query = "";
    int start = 0;
    int limit = 100;
    Locale locale = ClientLocale.getThreadLocale();

    // Holds the thread locale from before the request's locale replaces locale, so the finally
    // block can put it back.
    Locale defaultLocale = locale;

    query = requestData.getQuery();
    limit = requestData.getLimit();
    start = requestData.getStart();
    locale = requestData.getLocale();

    IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
    GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
    // Rejected before any search runs, because the global view command needs a user account ID.
    if (userAccountID == null) {
      throw new ClientMessageException("A user is not logged in to run the search query.");
    }
    // start with globalsearch command
    SearchCommand globalCommand = GlobalSearchViewDefinition.INSTANCE.createSearchCommand(userAccountID, locale,
                                                                                          engine);
    // final search command
    SearchCommand searchCommand = new TextSearchCommandBuilder(engine, query).build(locale);
    // The view's expression goes in at index 0 so its restrictions come before the text query's
    // terms within one command.
    searchCommand.getSearchExpression().addAll(0, globalCommand.getSearchExpression());
    // The full unpaged result set; paging is applied only to what is written to the client.
    Set<Integer> search = engine.simpleSearch(searchCommand);

    try {
      // Set only for the suggestion and response step, and undone in the finally block below even
      // if writing fails.
      ClientLocale.setThreadLocale(locale);

      List<SuggestedValue> suggestedValues = engine.getSuggestedValues(query, null);

      // Example: 250 hits with start 100 and limit 100 gives 250 > 200, so hasMore is true. With
      // start 200 it gives 250 > 300, so it is false.
      boolean hasMore = search.size() > start + limit;
      // Skip and limit follow the iteration order of the search set, and collecting into a set
      // does not keep that order in the page.
      Set<Integer> responseList = search.stream().skip(start).limit(limit).collect(Collectors.toSet());

      ResponseWriter.json(response, HelpDeskTicketSearchResponseData.from(responseList, suggestedValues, hasMore));
      // Returns every match, not just the page written to the response.
      return search;
    } finally {
      ClientLocale.setThreadLocale(defaultLocale);
    }
  }

  public boolean shouldSendJsonResponse() {
    return false;
  }
}
