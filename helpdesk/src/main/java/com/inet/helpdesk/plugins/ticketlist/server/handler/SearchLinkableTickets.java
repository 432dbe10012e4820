/*
 * Searches tickets the current user can see, for a ticket-link picker. An empty term yields empty
 * lists. Otherwise a pasted ticket-list URL is first rewritten into an ID search, and the hits are
 * limited to visible tickets and exclude the current ticket. Up to 25 hits are loaded, each
 * flagged by whether a link can be added to it, and search suggestions for the raw term are
 * limited to the same hit set.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.ticketlist.server.data.SearchLinkableTicketsRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.SearchLinkableTicketsResponse;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * A {@link JsonRequestHandler} _ticketlist_extension_links_searchlinkabletickets.
 */
public class SearchLinkableTickets
  extends AbstractTicketListHandler<SearchLinkableTicketsRequest, SearchLinkableTicketsResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketlist.extension.links.searchlinkabletickets";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SearchLinkableTicketsResponse handleRequest( HttpServletRequest request,
                                                         HttpServletResponse response,
                                                         SearchLinkableTicketsRequest input,
                                                         UserAccount currentUser )
    throws ClientMessageException, ServerDataException
  {
    List<SearchLinkableTicketsRequest.LinkableTicket> linkableTickets = new ArrayList<>();
    ArrayList<SuggestedEntry> values = new ArrayList<>();

    TicketReader reader = TicketManager.getReader();
    final IndexSearchEngine<Integer> searchEngine = reader.getSearchEngine();

    if( !StringFunctions.isEmpty( input.getTerm() ) )
    {
      String term = input.getTerm();
      // A pasted ticket URL becomes a tag search on its number. For example, a tag display name "A
      // B" and a path ending /ticket/1234 give the term "A-B: 1234", with spaces hyphenated so the
      // name stays one token.
      if( term.contains( "/ticketlist/" ) && term.contains( "/ticket/" ) )
      {
        Pattern pattern = Pattern.compile( "/ticket/(\\d+)" );
        Matcher matcher = pattern.matcher( term );

        if( matcher.find() )
        {
          int id = Integer.parseInt( matcher.group( 1 ) );
          SearchTag idTag = searchEngine.getTag( "ticketid" );
          if( idTag != null )
          {
            String idTagDisplay = idTag.getDisplayName().replace( ' ', '-' );
            term = idTagDisplay + ": " + id;
          }
        }
      }

      SearchCommand command = new TextSearchCommandBuilder( searchEngine, term ).build( ClientLocale.getThreadLocale() );

      // The visibility expression is appended to the user's query, so hits never include tickets
      // this user cannot see; a null expression adds no restriction.
      SearchExpression globalSearchExpressionForAllVisibleTickets = reader.getGlobalSearchExpressionForAllVisibleTickets(
                                                                                                                          currentUser.getID(),
                                                                                                                          ClientLocale.getThreadLocale() );
      if( globalSearchExpressionForAllVisibleTickets != null )
      {
        command.getSearchExpression().add( globalSearchExpressionForAllVisibleTickets );
      }
      Set<Integer> ticketIds = searchEngine.simpleSearch( command );

      // The ticket being edited is dropped so it cannot be offered as a link to itself.
      ticketIds.remove( input.getCurrentTicketId() );

      // action used to link tickets
      ActionVO linkAction = ActionManager.getInstance().get( Actions.AKTION_TICKETLINK_AENDERN );

      // Only search hits pass the iterator's filter, which walks them by the last-changed tag; the
      // loop stops after 25 loaded tickets, and IDs whose ticket cannot be loaded are skipped
      // without counting.
      Iterator<Integer> idsIterator = searchEngine.createIdsIterator( Tickets.ATTRIBUTE_LAST_CHANGED.getSearchTag(),
                                                                      false, id -> ticketIds.contains( id ) );
      while( idsIterator.hasNext() && linkableTickets.size() < 25 )
      {
        TicketVO ticket = reader.getTicket( idsIterator.next() );
        if( ticket != null )
        {
          boolean linkAddPossible = true;
          // A link can be added only if the link action exists, the user may write the ticket and
          // the action check returns null, which here means the action is allowed.
          if( linkAction == null || !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( ticket.getID() )
              || TicketManager.getTicketActionChecker().checkAction( linkAction, ticket.getID() ) != null )
          {
            linkAddPossible = false;
          }

          linkableTickets.add( new SearchLinkableTicketsRequest.LinkableTicket( ticket.getID(),
                                                                                ticket.getStatusID(),
                                                                                ticket.getSubject(),
                                                                                linkAddPossible ) );
        }
      }

      SuggestedValuesFilter<Integer> filter = new SuggestedValuesFilter<>()
      {

        /**
         *{@inheritDoc}
         */
        @Override
        public Collection<SearchTag> getSearchTags()
        {
          return super.getSearchTags();
        }

        /**
         *{@inheritDoc}
         */
        @Override
        public @Nonnull
        Predicate<Integer> getCondition()
        {
          return new Predicate<Integer>()
          {
            // A copy of the hits taken when the predicate is built, so suggestions come only from
            // tickets that already passed the visibility limit and the self-exclusion.
            private Set<Integer> allowedTickets = new HashSet<>( ticketIds );

            @Override
            public boolean test( Integer t )
            {
              if( allowedTickets == null )
              {
                SearchCommand command = new SearchCommand();
                allowedTickets = searchEngine.simpleSearch( command );
              }
              return allowedTickets.contains( t );
            }

          };
        }
      };

      // Suggestions use the term as typed, not the rewritten ID search.
      List<SuggestedValue> suggestedValues = searchEngine.getSuggestedValues( input.getTerm(), filter );

      for( SuggestedValue value : suggestedValues )
      {
        values.add( new SuggestedEntry( value ) );
      }
    }
    return new SearchLinkableTicketsResponse( linkableTickets, values );
  }
}
