/*
 * Registers a ticket page extension keyed "ticketdetails" with a localized name and description
 * and an HTML template loaded from the classpath. Every availability and visibility check returns
 * true, so it is offered to each user, shown by default and allowed on every ticket.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.ticketdetails;

import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

import javax.annotation.Nonnull;

public class TicketDetailsExtension implements TicketPageExtension
{
	public static final String EXTENSION_KEY = "ticketdetails";

	@Override
	public @Nonnull String getExtensionName()
	{
		return EXTENSION_KEY;
	}

	@Override
	public String getDisplayName()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.ticketdetails.displayname" );
	}

	@Override
	public String getDescription()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.ticketdetails.description" );
	}

	@Override
	public URL getTemplateURL()
	{
		// The leading slash makes getResource resolve the path from the classpath root rather than
		// this class's package; the result is null if the template is not packaged.
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/ticketdetailsextension.html" );
	}

	@Override
	public boolean isDefaultVisible()
	{
		return true;
	}

	@Override
	public boolean isAvailable( UserAccount user )
	{
		return true;
	}

	@Override
	public boolean isVisibleForTicket( int ticketId )
	{
		return true;
	}
}
