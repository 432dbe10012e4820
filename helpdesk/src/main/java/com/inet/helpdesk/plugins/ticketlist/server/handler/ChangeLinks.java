/*
 * Adds or removes links between the current ticket and a list of other tickets, after checking
 * that the user may write the current ticket. In ITIL mode each readable ticket is attached to or
 * detached from the current ticket as master through the ItilLinkManager. Otherwise plain links
 * are made, one-way or two-way, once the link action passes its check. Unreadable or refused
 * tickets are gathered and reported together in one message after the loop, while a failed write,
 * lock or action check on the far side of a two-way link throws at once.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.ChangeLinksRequest;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChangeLinks extends AbstractTicketListHandler<ChangeLinksRequest, Void> {

  @Override
  public String getMethodName()
  {
    return "ticketlist.extension.links.changeticketlinks";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, ChangeLinksRequest input,
                                UserAccount currentUser )
          throws ClientMessageException, ServerDataException
  {
    int currentTicketId = input.getCurrentTicketId();
    List<Integer> opponentTicketIds = input.getOpponentTicketIds();
    if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( currentTicketId ) )
    {
      throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.writepermission.failed",
                                                                                  currentTicketId ) );
    }
    // Collects IDs that could not be handled, so the rest of the list is still processed before
    // one error names them all.
    List<Integer> errorIds = new ArrayList<>();
    if( input.isItil() )
    {
      for( Integer ticketId : opponentTicketIds )
      {
        if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) )
        {
          errorIds.add( ticketId );
        }
        else
        {
          ItilLinkManager itilManager = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
          // Throws when another user holds the write session on that ticket, before any link is
          // changed.
          checkCanChangeOpponentTicket( ticketId );
          // Unlinking passes only the listed ticket's ID; the current ticket is not given.
          if( input.isUnlink() )
          {
            itilManager.removeLinkFromItilSlaveToItilMaster( ticketId );
          }
          else
          {
            // The current user's email address goes along with the master ID and the single slave
            // ID.
            itilManager.linkItilSlavesToItilMaster( currentTicketId, Set.of( ticketId ),
                                                    (String)currentUser.getValue( (UserField)UsersAndGroups.FIELD_EMAIL ) );
          }
        }
      }
      if( !errorIds.isEmpty() )
      {
        // Builds the ID list for the message, e.g. IDs 4 and 9 give "#4,#9"; the cast unboxes each
        // Integer for the int append.
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < errorIds.size(); i++ )
        {
          sb.append( "#" ).append( (int)errorIds.get( i ) );
          if( i < errorIds.size() - 1 )
          {
            sb.append( "," );
          }
        }
        throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.noaccesstotickets", sb ) );
      }
      return null;
    }
    // An empty list skips the loop and ends in the no-access error at the end of the method.
    if( opponentTicketIds.size() > 0 )
    {
      for( Integer ticketId : opponentTicketIds )
      {
        int opponentTicketId = ticketId;
        // With switched direction the listed ticket becomes the current side and the request's
        // ticket the opponent: for current 10 and listed 20, the action check and linking use 20
        // as current and 10 as opponent.
        if( input.isSwitchDirection() )
        {
          opponentTicketId = input.getCurrentTicketId();
          currentTicketId = ticketId;
        }
        // The error list records the listed ID, not the possibly switched opponent ID.
        if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( opponentTicketId ) )
        {
          errorIds.add( ticketId );
        }
        else
        {
          // action -35: link tickets
          ActionVO linkAction = ActionManager.getInstance().get( Actions.AKTION_TICKETLINK_AENDERN );
          // A missing link action, or one refused on the current side, adds the ticket to the
          // error list instead of throwing.
          if( linkAction != null && TicketManager.getTicketActionChecker().checkAction( linkAction, currentTicketId ) == null )
          {
            if( input.isUnlink() )
            {
              // A two-way change also touches the opponent, so it needs write permission, no
              // foreign lock and a passing action check on that ticket too; any failure throws and
              // stops the loop.
              if( input.isBidirectional() )
              {
                if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( opponentTicketId ) )
                {
                  throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG
                          .getMsg( "ticketlist.writepermission.failed", opponentTicketId ) );
                }
                else
                {
                  //we need to check the lock
                  checkCanChangeOpponentTicket( opponentTicketId );

                  if( TicketManager.getTicketActionChecker().checkAction( linkAction, opponentTicketId ) == null )
                  {
                    TicketManager.getTicketLinking().removeBiDirectionalLinkBetween( currentTicketId, opponentTicketId );
                  }
                  else
                  {
                    throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.linkingnotallowed",
                                                                                                opponentTicketId ) );
                  }
                }
              }
              else
              {
                // A one-way removal relies only on the checks made for the current side.
                TicketManager.getTicketLinking().removeUniDirectionalLinkBetween( currentTicketId, opponentTicketId );
              }
            }
            else
            {
              if( input.isBidirectional() )
              {
                if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( opponentTicketId ) )
                {
                  throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG
                          .getMsg( "ticketlist.writepermission.failed", opponentTicketId ) );
                }
                else
                {
                  //we need to check the lock
                  checkCanChangeOpponentTicket( opponentTicketId );

                  if( TicketManager.getTicketActionChecker().checkAction( linkAction, opponentTicketId ) == null )
                  {
                    TicketManager.getTicketLinking().addBidirectionalLinkBetween( currentTicketId, opponentTicketId );
                  }
                  else
                  {
                    throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.linkingnotallowed",
                                                                                                opponentTicketId ) );
                  }
                }
              }
              else
              {
                TicketManager.getTicketLinking().addUniDirectionalLink( currentTicketId, opponentTicketId );
              }
            }
          }
          else
          {
            errorIds.add( ticketId );
          }
        }
      }
      if( !errorIds.isEmpty() )
      {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < errorIds.size(); i++ )
        {
          sb.append( "#" ).append( (int)errorIds.get( i ) );
          if( i < errorIds.size() - 1 )
          {
            sb.append( "," );
          }
        }
        throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.noaccesstotickets", sb ) );
      }
      return null;
    }
    throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.noaccesstoticket" ) );
  }

  /**
   * throws ClientMessageException if a lock is already set by someone else
   *
   * @param opponentTicketId id of ticket
   */
  private void checkCanChangeOpponentTicket( int opponentTicketId )
  {
    TicketAccessInformationsProvider ticketAccessInformationsProvider = ServerPluginManager.getInstance()
                                                                                            .getSingleInstance( TicketAccessInformationsProvider.class );
    TicketAccessInfo ticketAccessInfo = ticketAccessInformationsProvider.getTicketAccessInfo( opponentTicketId );
    // The lock is foreign only when a write session exists and its user differs from the current
    // account ID; no access info or no write session lets the change go on.
    if( ticketAccessInfo != null && ticketAccessInfo.getWriteSession() != null
            && !ticketAccessInfo.getWriteSession().getUser().equals( UserManager.getInstance().getCurrentUserAccountID() ) )
    {
      throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.lock.failed", String.valueOf( opponentTicketId ) ) );
    }
  }

}
