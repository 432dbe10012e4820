/*
 * Lists tickets that can be linked to a given ticket as its ITIL master or as ITIL slaves, plus
 * the ITIL types offered for selection. In master mode only tickets whose ITIL entry is a master
 * type qualify; in slave mode only non-master types qualify. Candidates come from a search over
 * the requested ITIL IDs, an optional free text and the user's visible-ticket expression. The
 * ticket itself and already linked tickets are removed. Each candidate must give supporter access,
 * allow the ITIL change action and carry no process attribute. Results are capped at 100 and
 * sorted by ITIL ID. An ITIL type is offered only if at least one of its tickets passes the action
 * and supporter checks.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetItilTicketsRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetItilTicketsResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.ItilLinkableTicket;
import com.inet.helpdesk.plugins.ticketlist.server.data.ItilTypeDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.SearchLinkableTicketsRequest;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class GetItilTickets extends AbstractTicketListHandler<GetItilTicketsRequest, GetItilTicketsResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketlist.extension.itil.gettickets";
  }

  /**
   * The candidate list is built only when an ITIL filter is given, while the type list is always
   * built for the requested mode.
   */
  @Override
  protected GetItilTicketsResponse handleRequest( HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  GetItilTicketsRequest input,
                                                  UserAccount currentUser )
                                                  throws ClientMessageException, ServerDataException
  {
    List<ItilLinkableTicket> linkableTickets = new ArrayList<>();
    // Set only when 100 links are collected and unchecked candidates remain, even if none of those
    // would have qualified.
    boolean hasMore = false; 
    ItilLinkManager itilLinkManager = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
    // Used by both the candidate search and the type check to drop tickets already linked to this
    // one.
    Set<Integer> alreadyLinkedIds = new HashSet<>();
    if( input.getMode() == SearchLinkableTicketsRequest.Mode.itilSlave )
    {
      // In slave mode the manager's set replaces the empty one; it is only read afterwards.
      alreadyLinkedIds = itilLinkManager.getItilSlavesLinkedTo( input.getTicketId() );
    }
    if( input.getMode() == SearchLinkableTicketsRequest.Mode.itilMaster )
    {
      // In master mode the current master is excluded, so the same master is not offered again.
      alreadyLinkedIds.add( itilLinkManager.getItilMasterOf( input.getTicketId() ));
    }
    TicketReader reader = TicketManager.getReader();
    
    // With an empty filter no search runs and the response carries no linkable tickets, only ITIL
    // types.
    if( !input.getItilfilter().isEmpty() )
    {
      SearchCondition itilCondition = new SearchCondition( Tickets.FIELD_ITIL_ID.getKey(), SearchCondition.SearchTermOperator.IN, input.getItilfilter() );
      SearchCommand command = null;
      if( StringFunctions.isEmpty( input.getSearchterm() ))
      {
        // all matching itil ids
        command = new SearchCommand( ClientLocale.getThreadLocale(), new SearchExpression[] { itilCondition } );
      }
      else
      {
        // With a search term, the ITIL condition is appended to the expression list of the built
        // text search.
        command = new TextSearchCommandBuilder( reader.getSearchEngine(), input.getSearchterm() ).build( ClientLocale.getThreadLocale() );
        command.getSearchExpression().add( itilCondition );
      }

      SearchExpression globalSearchExpressionForAllVisibleTickets =
                                                                             reader.getGlobalSearchExpressionForAllVisibleTickets( currentUser.getID(),
                                                                                                                                   ClientLocale.getThreadLocale() );
      // A null expression adds nothing to the command.
      if( globalSearchExpressionForAllVisibleTickets != null )
      {
        command.getSearchExpression().add( globalSearchExpressionForAllVisibleTickets );
      }

      // Collected into an ArrayList so that the removals below work on a mutable list in search
      // order.
      List<Integer> ticketIds = reader.getSearchEngine().search( command ).getEntries().stream().map( SearchResultEntry::getId )
                                            .collect( Collectors.toCollection( ArrayList::new ) );
      // exclude the current ticket and the already linked tickets
      ticketIds.remove(Integer.valueOf(input.getTicketId() ));
      // Removes every already linked ID from the candidates.
      ticketIds.removeAll(alreadyLinkedIds);

      for( Integer ticketId : ticketIds )
      {
        // Checked before each candidate, so meeting a 101st candidate sets hasMore instead of
        // processing it.
        if( linkableTickets.size() >= 100 )
        {
          hasMore = true;
          break;
        }
        // only tickets with supporter access are linkable
        TicketPermissionContext permissionInfo = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticketId );
        if( permissionInfo != null && permissionInfo.hasSupporterAccessToTicket() )
        {
          TicketVO ticket = reader.getTicket( ticketId );
          if( ticket != null )
          {
            Integer itilID = ticket.getItilID();
            // Because && binds tighter than ||, this reads as (master mode and master type) or
            // (slave mode and non-master type). For example, a found ticket of a non-master type
            // is dropped in master mode.
            if( itilID != null && input.getItilfilter().contains( itilID ) && ( input.getMode() == SearchLinkableTicketsRequest.Mode.itilMaster
                                                                               && ItilManager.getInstance().get( itilID ).isMasterType()
                                                                               || input.getMode() == SearchLinkableTicketsRequest.Mode.itilSlave
                                                                               && !ItilManager.getInstance().get( itilID ).isMasterType() ) )
            {
              // check if the current user can link the ticket
              if( TicketManager.getTicketActionChecker()
                               .checkAction( ActionManager.getInstance().get( Actions.AKTION_ITIL_AENDERN ),
                                             ticketId ) == null )
              {
                // If no "process.activity" attribute is registered, the process check is skipped
                // entirely; otherwise either attribute being set excludes the ticket.
                TicketAttribute<Object> processAttribute = Tickets.getAttributeByKey( "process.activity" );
                if( processAttribute != null && ( ticket.getAttribute( processAttribute ) != null
                                                  || ticket.getAttribute( Tickets.getAttributeByKey( "process.mainticketid" ) ) != null ) )
                {
                  // the ticket has a process -> not linkable
                  continue;
                }
                // yes -> add it to list
                linkableTickets.add( new ItilLinkableTicket( ticket.getID(),
                                                             ticket.getStatusID(),
                                                             ticket.getSubject(),
                                                             itilID.intValue() ) );
              }
            }
          }
        }
      }
      // sort by itil id so that the search result is always in the same order
      Collections.sort( linkableTickets, ( t1, t2 ) -> t1.getItilId() - t2.getItilId() );
    }

    // search completed, now generate helper objects for UI
    List<ItilTypeDescription> itilTypes = new ArrayList<>();
    // Each ITIL entry matching the mode gets its own search, independent of the filter and search
    // term above.
    for( ItilVO vo : ItilManager.getInstance().getAll( false ) )
    {
      // only add itil if minimum one ticket exists for this
      if( input.getMode() == SearchLinkableTicketsRequest.Mode.itilMaster && vo.isMasterType()
          || input.getMode() == SearchLinkableTicketsRequest.Mode.itilSlave && !vo.isMasterType() )
      {
        // Exact match on this one ITIL ID.
        SearchCondition condition = new SearchCondition( Tickets.FIELD_ITIL_ID.getKey(), SearchCondition.SearchTermOperator.Equals, vo.getId() );
        SearchCommand cmd = new SearchCommand( ClientLocale.getThreadLocale(), new SearchExpression[] { condition } );

        SearchExpression globalSearchExpressionForAllVisibleTickets =
                                                                               reader.getGlobalSearchExpressionForAllVisibleTickets( currentUser.getID(),
                                                                                                                                     ClientLocale.getThreadLocale() );
        if( globalSearchExpressionForAllVisibleTickets != null )
        {
          cmd.getSearchExpression().add( globalSearchExpressionForAllVisibleTickets );
        }
        Set<Integer> simpleSearch = reader.getSearchEngine().simpleSearch( cmd );
        // remove tickets from already linkages
        simpleSearch.removeAll( alreadyLinkedIds );
        simpleSearch.remove( Integer.valueOf( input.getTicketId() ) );
                                                                   
        // check if action is allowed for at least one of the tickets
        for( Iterator<Integer> iterator = simpleSearch.iterator(); iterator.hasNext(); )
        {
          Integer id = iterator.next();
          // The action is checked before supporter access, and the loop stops at the first ticket
          // that passes both. In the worst case every ticket of the type is checked.
          if( TicketManager.getTicketActionChecker()
                           .checkAction( ActionManager.getInstance().get( Actions.AKTION_ITIL_AENDERN ),
                                         id ) == null )
          {
            TicketPermissionContext permissionInfo =
                                                   TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( id );
            // check if the ticket is accessible for the current user
            if( permissionInfo != null && permissionInfo.hasSupporterAccessToTicket() )
            {
              // The break right after this ensures at most one description per ITIL type.
              itilTypes.add( new ItilTypeDescription( vo.getId(), vo.getDisplayValue() ) );
              break;
            }
          }
        }
      }
    }
    // The tickets keep the ITIL-ID order from the sort, and the types keep the order returned by
    // the ITIL manager.
    return new GetItilTicketsResponse( linkableTickets, itilTypes, hasMore );
  }

}
