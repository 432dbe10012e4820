/*
 * Saves the caller's ticket list view configuration in a field of their user account, the same
 * field InitHandler reads back when the list is initialised. The response type is Void, so
 * handleRequest returns null and no payload is sent back.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.SaveViewConfigRequestData;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Store the view configuration of the ticket list
 *
 */
public class SaveViewConfigHandler extends
		AbstractTicketListHandler<SaveViewConfigRequestData, Void>
{

	private static final String COMMAND = "web_saveticketviewconfig";

	@Override
	public String getMethodName()
	{
		return COMMAND;
	}

	@Override
	protected Void handleRequest( HttpServletRequest request,
			HttpServletResponse response, SaveViewConfigRequestData input, UserAccount currentUser )
			throws ClientMessageException, ServerDataException
	{
		UserManager userManager = UserManager.getInstance();
		// Holds only the view configuration entry, which is stored below under the current user's
		// id.
		MutableUserData userData = new MutableUserData();
		userData.put( TicketListServerPlugin.USERFIELD_TICKETLISTVIEWCONFIG, input.getViewConfig() );
		userManager.updateUserData( currentUser.getID(), userData );
		return null;
	}

}
