/*
 * Ticket page extension keyed "timeline" that is available to everyone and visible on every ticket
 * by default. Besides its fixed name, description and template, it gives a count preview: the
 * number of steps the reader returns for the ticket. Bundle steps are counted for supporters and
 * left out for everyone else, including when no user is given.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.timeline;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TimelineExtension implements TicketPageExtension
{

	public static final String EXTENSION_KEY = "timeline";

	@Override
	public @Nonnull String getExtensionName()
	{
		return EXTENSION_KEY;
	}

	@Override
	public String getDisplayName()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.timeline.displayname" );
	}

	@Override
	public String getDescription()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.ticketpage.extension.timeline.description" );
	}

	@Override
	public URL getTemplateURL()
	{
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/timelineextension.html" );
	}

	@Override
	public boolean isDefaultVisible()
	{
		return true;
	}

	@Override
	public boolean isVisibleForTicket( int ticketId )
	{
		return true;
	}

	@Override
	public boolean isAvailable( UserAccount user )
	{
		return true;
	}

	@Override
	public @Nullable String getCountPreview( UserAccount user, TicketVO ticket )
	{
		// A null user is treated as a non-supporter instead of being passed to isSupporter, so the
		// smaller step list is counted.
		boolean isSupporter = user != null && HDUsersAndGroups.isSupporter( user );
		// The size is turned into text by concatenating it with an empty string, so 7 steps give
		// "7". The ticket must not be null, because its ID is read directly.
		return TicketManager.getReader().getReaStepsForTicket( ticket.getID(),
				isSupporter ? BundleStepsFilter.WITH_BUNDLE_STEPS : BundleStepsFilter.WITHOUT_BUNDLE_STEPS ).size() + "";
	}
}
