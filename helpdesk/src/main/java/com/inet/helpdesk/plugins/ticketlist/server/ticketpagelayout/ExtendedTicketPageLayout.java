/*
 * Ticket page layout keyed "extended" that supplies a localized name and description and two
 * classpath HTML templates, one for the page layout itself and one for its preview.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketPageLayout;

import java.net.URL;

/**
 * Simple extended layout
 */
public class ExtendedTicketPageLayout implements TicketPageLayout
{

	@Override
	public String getKey()
	{
		// A user's stored selected layout and per-layout settings are matched against this key.
		return "extended";
	}

	@Override
	public String getDisplayName()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.pagelayout.extended" );
	}

	@Override
	public String getDescription()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.pagelayout.extended.description" );
	}

	@Override
	public URL getLayoutTemplate()
	{
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/extendedpagelayout.html" );
	}

	@Override
	public URL getPreviewTemplate()
	{
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/extendedpagepreview.html" );
	}

}
