/*
 * Ticket page extension keyed "ticketowner" that is offered only to supporters and shown by
 * default. It appears on a ticket only when the ticket's permission info reports no end-user
 * access, so tickets an end user can see leave this panel out.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.ticketowner;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

import javax.annotation.Nonnull;

public class TicketOwnerExtension implements TicketPageExtension
{

	public static final String EXTENSION_KEY = "ticketowner";

	@Override
	public @Nonnull String getExtensionName()
	{
		return EXTENSION_KEY;
	}

	@Override
	public String getDisplayName()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.ticketowner.displayname" );
	}

	@Override
	public String getDescription()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.ticketowner.description" );
	}

	@Override
	public URL getTemplateURL()
	{
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/ticketownerextension.html" );
	}

	@Override
	public boolean isDefaultVisible()
	{
		return true;
	}

	@Override
	public boolean isVisibleForTicket( int ticketId )
	{
		// The permission checker is asked on every call and nothing is kept here, so a change in
		// end-user access shows the next time visibility is checked.
		boolean isEndUserTicket = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticketId ).hasEnduserAccessToTicket();
		return !isEndUserTicket;
	}

	@Override
	public boolean isAvailable( UserAccount userAccount )
	{
		// Availability depends only on the account, with no ticket involved; isVisibleForTicket
		// adds the per-ticket condition on top.
		return HDUsersAndGroups.isSupporter( userAccount );
	}
}
