/*
 * Ticket page extension keyed "userticketshistory" for supporters only; it is hidden by default
 * and allowed only on tickets without end-user access. Its hint tells the viewer that the ticket's
 * owner has other tickets. It searches for tickets with the same owner ID and passes the IDs
 * through the ticket view manager for the requesting user. It returns a hint for the first
 * readable ticket that is not the current one, and null otherwise.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.usertickethistory;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageHint;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;
import java.util.Set;

import javax.annotation.Nonnull;

public class UserTicketHistoryExtension implements TicketPageExtension
{

	public static final String EXTENSION_KEY = "userticketshistory";

	@Override
	public @Nonnull String getExtensionName()
	{
        return EXTENSION_KEY;
	}

	@Override
	public String getDisplayName()
	{
        return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.userticketshistory.displayname" );
	}

	@Override
	public String getDescription()
	{
        return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.userticketshistory.description" );
	}

	@Override
	public URL getTemplateURL()
	{
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/userticketshistoryextension.html" );
	}

	@Override
	public boolean isDefaultVisible()
	{
		// Starts hidden, unlike the details, owner and timeline extensions, which all return true
		// here.
		return false;
	}

	@Override
	public boolean isAvailable( UserAccount user )
	{
		return HDUsersAndGroups.isSupporter( user );
	}

	@Override
    public boolean isVisibleForTicket( int ticketId )
    {
        boolean isEndUserTicket = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticketId ).hasEnduserAccessToTicket();
        return !isEndUserTicket;
    }

	@Override
	public TicketPageHint getHint( UserAccount user, TicketVO ticket )
	{
		// With no ticket, or a ticket without an owner, there is nothing to search for and the
		// method falls through to return null.
		if( ticket != null )
		{
			GUID ownerID = ticket.getOwnerID();

			if( ownerID != null )
			{
				SearchCommand command = new SearchCommand( new SearchExpression[]{new SearchCondition( "ownerid", SearchCondition.SearchTermOperator.Equals, ownerID.toString() )} );
				// At most 10 IDs come back; if all of them are the current ticket or unreadable,
				// no hint is shown even when the owner has further tickets beyond that limit.
				command.setResultLimit( 10 );

				Set<Integer> searchedIDs = TicketManager.getReader().getSearchEngine().simpleSearch( command );
				// The set itself is handed to convertToBunIdsIfNeeded and no return value is used,
				// so the loop below sees only what the call changes inside searchedIDs. The user
				// must not be null here, since getID is called on it.
				TicketViewManager.getInstance().convertToBunIdsIfNeeded(TicketManager.getReader().getSlaveInfoEngine(), searchedIDs, user.getID());

				for (int tId: searchedIDs)
				{
					// Skips the ticket being viewed and any ticket the read check rejects; the
					// user parameter is not passed to that check.
					if(ticket.getID() != tId && TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(tId))
					{
						return new TicketPageHint( getExtensionName(), getDisplayName(), "userticketshistory.ownerhasmoretickets",
								TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.userticketshistory.hint.ownerhasmoretickets.title" ),
								TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.userticketshistory.hint.ownerhasmoretickets.message" ) );
					}
				}
			}
		}

		return null;
	}
}
