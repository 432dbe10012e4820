/*
 * Answers a ticket-list request with up to five recent tickets owned by a given user and up to
 * five more owned by users at that owner's location. It first checks that the current user can
 * read the requested ticket. It then picks the field definitions that supply each link's text and
 * icon, falling back to subject and status. The owner search and the location search share one
 * descending ID set and one set of IDs already shown, so the current ticket and the owner tickets
 * already listed are not repeated in the location list. Any part whose input is missing stays null
 * or empty in the response.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetHistoryTicketsRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetHistoryTicketsResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketLink;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.search.SearchTag;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GetHistoryTickets extends AbstractTicketListHandler<GetHistoryTicketsRequest, GetHistoryTicketsResponse>
{

  /**
   * How many recent tickets should be returned
   */
  private static final int HISTORY_LIMIT = 5;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketlist.extension.userticketshistory.gethistorytickets";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected GetHistoryTicketsResponse handleRequest( HttpServletRequest request,
                                                     HttpServletResponse response,
                                                     GetHistoryTicketsRequest input,
                                                     UserAccount currentUser )
                                                     throws ClientMessageException, ServerDataException
  {

    // Field keys chosen by the client; they are matched against the visible field definitions
    // below, and an unknown or hidden key falls back to a default field.
    String textField = input.getTextField();
    String iconField = input.getIconField();

    // All six response parts start as null or empty, so the early return and every skipped branch
    // still build a complete response.
    String userDisplayName = null;
    String locationDisplayName = null;
    String userSearchPhrase = null;
    String locationSearchPhrase = null;
    ArrayList<TicketLink> userTickets = new ArrayList<>();
    ArrayList<TicketLink> locationTickets = new ArrayList<>();

    Integer ticketId = input.getTicketId();

    // check if the current user has permission to read the ticket
    if( ticketId != null && !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) )
    {
      // A caller without read access gets an empty history rather than an error; when no ticket ID
      // is sent, this check is skipped entirely.
      return new GetHistoryTicketsResponse( userSearchPhrase,
                                          userDisplayName,
                                          userTickets,
                                          locationSearchPhrase,
                                          locationDisplayName,
                                          locationTickets );
    }

    // Decides below whether the owner search must be narrowed to what an end user may see.
    boolean supporter = HDUsersAndGroups.isSupporter( currentUser );

    // Only fields visible to the current user are candidates, so a requested key the user cannot
    // see yields null here.
    List<TicketFieldDefinition> ticketFieldDefinitions = Tickets.getFieldsVisibleForUser();

    TicketFieldDefinition textFieldDefinition = ticketFieldDefinitions.stream()
                                                                      .filter( tfd -> tfd.getKey().equals( textField ) )
                                                                      .findFirst()
                                                                      .orElse( null );
    TicketFieldDefinition iconFieldDefinition = ticketFieldDefinitions.stream()
                                                                      .filter( tfd -> tfd.getKey().equals( iconField ) )
                                                                      .findFirst()
                                                                      .orElse( null );
    // if no definition was found, load standard one
    if( textFieldDefinition == null )
    {
      textFieldDefinition = ticketFieldDefinitions.stream()
                                                  .filter( tfd -> tfd.getKey()
                                                                     .equals( Tickets.FIELD_SUBJECT.getKey() ) )
                                                  .findFirst()
                                                  .orElse( null );
    }
    if( iconFieldDefinition == null )
    {
      // If the status field is not visible either, the definition stays null and links are built
      // without an icon value.
      iconFieldDefinition = ticketFieldDefinitions.stream()
                                                  .filter( tfd -> tfd.getKey()
                                                                     .equals( Tickets.ATTRIBUTE_STATUS_ID.getKey() ) )
                                                  .findFirst()
                                                  .orElse( null );
    }

    // The owner is taken from the request, not from the ticket; without it, or without a matching
    // account, both lists stay empty.
    GUID ownerID = input.getTicketOwnerId();
    if( ownerID != null )
    {
      UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerID );
      if( userAccount != null )
      {
        // load latest tickets of the owner of the ticket
        userDisplayName = userAccount.getDisplayName();
        // Built as the owner tag's display name, a colon and the quoted GUID, and returned to the
        // client with the list.
        userSearchPhrase = Tickets.FIELD_OWNER_GUID.getSearchTag().getDisplayName()
                           + ":\""
                           + ownerID.toString()
                           + "\"";

        // Exact match on the owner key, so only tickets of this one owner are found.
        SearchCommand command = new SearchCommand( new SearchExpression[] { new SearchCondition( "ownerid",
                                                                        SearchCondition.SearchTermOperator.Equals,
                                                                        ownerID.toString() ) } );
        // the set is ordered from highest to lowest so we return latest tickets

        Set<Integer> searchResult = new TreeSet<>( new Comparator<Integer>()
        {
          @Override
          public int compare( Integer o1, Integer o2 )
          {
            // Reversed comparison, e.g. IDs {3, 17, 9} iterate as 17, 9, 3. The set also drops
            // duplicate IDs.
            return o2.compareTo( o1 );
          }
        } );

        if( !supporter )
        {
          // Adds the end-user condition to the command's own expression list, so it must happen
          // before the search runs.
          CustomTicketViewDefinition.addCondition_forEndUserFromTicketNumber( currentUser.getID(),
                                                                              command.getSearchExpression() );
        }
        Set<Integer> searchedIDs = TicketManager.getReader().getSearchEngine().simpleSearch( command );
        // Runs on searchedIDs before they are copied, so whatever it changes in that set is what
        // reaches the ordered set.
        TicketViewManager.getInstance().convertToBunIdsIfNeeded( TicketManager.getReader().getSlaveInfoEngine(),
                                                                 searchedIDs,
                                                                 currentUser.getID() );
        searchResult.addAll( searchedIDs );

        // Shared by both loops to avoid listing a ticket twice; the current ticket is seeded so it
        // never shows up as its own history.
        Set<Integer> knownIDs = new HashSet<>();
        // add current ticket to known
        if( ticketId != null )
        {
          knownIDs.add( ticketId );
        }

        for( Integer tid : searchResult )
        {
          try
          {
            // A missing ticket is skipped via the null check, and an unreadable one via the
            // AccessDeniedException catch. Neither counts toward the limit.
            TicketVO ticketVO = TicketManager.getReader().getTicket( tid );
            if( ticketVO == null )
            {
              continue;
            }
            // Deduplication uses the ID of the loaded ticket rather than the searched ID.
            Integer ticketID = ticketVO.getID();
            if( knownIDs.contains( ticketID ) )
            {
              continue;
            }
            knownIDs.add( ticketID );
            // Each link is a free link with the flag false; the icon value is filled only when an
            // icon definition was found.
            userTickets.add( new TicketLink( TicketLink.LinkGroup.free,
                                             TicketLink.LinkType.freelink,
                                             ticketVO.getID(),
                                             false,
                                             iconFieldDefinition != null
                                                                          ? iconFieldDefinition.getValueAsStringForIcon( ticketVO )
                                                                          : null,
                                             textFieldDefinition.getDisplayValue( ticketVO ),
                                             null ) );
            // Stops after HISTORY_LIMIT links have been added, so skipped tickets make the loop
            // scan further down the list. For example, with two unreadable tickets among the first
            // seven, the seventh fills the fifth slot.
            if( userTickets.size() >= HISTORY_LIMIT )
            {
              break;
            }
          }
          catch( AccessDeniedException ade )
          {
            //this ticket is not readable for the current user -> skip it
          }
        }

        // try load location of the user
        Integer locationID = userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
        // The location comes from the owner's account, not from the current user.
        if( locationID != null )
        {
          // load the location name
          LocationVO location = LocationManager.getInstance().get( locationID );
          if( location != null )
          {
            locationDisplayName = location.getDisplayValue();
            locationSearchPhrase = HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getDisplayName()
                                   + ":\""
                                   + locationID.toString()
                                   + "\"";

            // the search phrase joins the ticket owner with the location of the user
            SearchTag parentTag = TicketManager.getReader().getSearchEngine().getTag( "ownerid" );
            SearchTag locationTag = UserManager.getInstance().getSearchEngine().getTag( "location" );
            // Replaces the phrase above with one keyed by the owner-to-location join. Spaces in
            // its display name become hyphens, e.g. "a b" becomes "a-b", followed by the quoted
            // location name.
            locationSearchPhrase = new JoinTokenMatcher( null,
                                                         parentTag,
                                                         null,
                                                         locationTag,
                                                         false ).getDisplayName().replace( ' ', '-' ) + ":\""
                                   + locationDisplayName
                                   + "\"";

            // perform the search to get the tickets
            Set<GUID> users = UserManager.getInstance()
                                         .getSearchEngine()
                                         .simpleSearch( new SearchCommand( "location",
                                                                           SearchCondition.SearchTermOperator.Equals,
                                                                           locationID ) );
            // Finds tickets whose owner is any user at the location; this includes the owner,
            // whose tickets already listed are filtered out by knownIDs.
            Set<Integer> subResult = TicketManager.getReader()
                                                  .getSearchEngine()
                                                  .simpleSearch( new SearchCommand( "ownerid",
                                                                                    SearchCondition.SearchTermOperator.IN,
                                                                                    users ) );
            TicketViewManager.getInstance().convertToBunIdsIfNeeded( TicketManager.getReader().getSlaveInfoEngine(),
                                                                     subResult,
                                                                     currentUser.getID() );
            // Reuses the descending set, cleared so that only location results are iterated and
            // higher IDs come first.
            searchResult.clear();
            searchResult.addAll( subResult );
            for( Integer tid : searchResult )
            {
              try
              {
                TicketVO ticketVO = TicketManager.getReader().getTicket( tid );
                if( ticketVO == null )
                {
                  continue;
                }
                Integer ticketID = ticketVO.getID();
                // Skips the current ticket and owner tickets already in the first list; owner
                // tickets beyond the first five were never recorded, so they can still appear
                // here.
                if( knownIDs.contains( ticketID ) )
                {
                  continue;
                }
                knownIDs.add( ticketID );

                locationTickets.add( new TicketLink( TicketLink.LinkGroup.free,
                                                     TicketLink.LinkType.freelink,
                                                     ticketVO.getID(),
                                                     false,
                                                     iconFieldDefinition != null
                                                                                  ? iconFieldDefinition.getValueAsStringForIcon( ticketVO )
                                                                                  : null,
                                                     textFieldDefinition.getDisplayValue( ticketVO ),
                                                     null ) );
                // The location list has its own limit, independent of how many owner tickets were
                // found.
                if( locationTickets.size() >= HISTORY_LIMIT )
                {
                  break;
                }
              }
              catch( AccessDeniedException ade )
              {
                //this ticket is not readable for the current user -> skip it
              }
            }
          }
        }
      }
    }

    // Returns whatever was filled; e.g. an owner without a location gives owner results plus a
    // null location phrase and an empty location list.
    return new GetHistoryTicketsResponse( userSearchPhrase,
                                          userDisplayName,
                                          userTickets,
                                          locationSearchPhrase,
                                          locationDisplayName,
                                          locationTickets );
  }

}
