/*
 * Ticket page layout keyed "fullview" that supplies a localized name and description and two
 * classpath HTML templates, one for the page layout and one for its preview.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout;

import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketPageLayout;

import java.net.URL;

/**
 * Simple full view layout
 */
public class FullViewTicketPageLayout implements TicketPageLayout
{

	@Override
	public String getKey()
	{
		// Equal to TicketPageLayoutManager.DEFAULT_LAYOUT, so this layout is chosen when a user
		// has no selected layout or the selected key matches no registered layout.
		return "fullview";
	}

	@Override
	public String getDisplayName()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.pagelayout.fullview" );
	}

	@Override
	public String getDescription()
	{
		return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.pagelayout.fullview.description" );
	}

	@Override
	public URL getLayoutTemplate()
	{
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/fullviewpagelayout.html" );
	}

	@Override
	public URL getPreviewTemplate()
	{
		return getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/fullviewpagepreview.html" );
	}

}
