/*
 * Ticket page layout keyed "tabs" that supplies a localized name and description and two classpath
 * HTML templates, one for the page layout and one for its preview.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketPageLayout;

import java.net.URL;

/**
 * Simple tabbed layout
 */
public class TabsTicketPageLayout implements TicketPageLayout
{

	@Override
	public String getKey()
	{
		// Layout lists are sorted case-insensitively by this key, but a stored selection takes
		// effect only when it equals this string exactly.
		return "tabs";
	}

	@Override
	public String getDisplayName()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.pagelayout.tabs" );
	}

	@Override
	public String getDescription()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.pagelayout.tabs.description" );
	}

	@Override
	public URL getLayoutTemplate()
	{
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/tabspagelayout.html" );
	}

	@Override
	public URL getPreviewTemplate()
	{
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/tabspagepreview.html" );
	}

}
