/*
 * Marks tickets as coming from live support: it gives a fixed key, a localized display name and an
 * icon, and matches incoming channel strings against that key.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.lib.util.StringFunctions;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Ticket channel for live support
 *
 */
@InternalApi
public final class TicketChannelLiveSupport implements TicketChannel
{
    /**
     * Key of the ticket channel for live support
     */
    public static final String CHANNEL_KEY = "livesupport";

    @Override
    public @Nonnull String getKey()
    {
        return CHANNEL_KEY;
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return LiveSupportServerPlugin.MSG.getMsg("view.livesupport.ticket.channel"); //$NON-NLS-1$
    }

    @Override
    public @Nonnull URL getIcon()
    {
        // The name is relative, so the image is looked up in this class's own package.
        return TicketChannelLiveSupport.class.getResource("ticket_channel_livesupport_32.png"); //$NON-NLS-1$
    }

    @Override
    public boolean isResponsible( String channel )
    {
        // Null or empty channel strings never match.
        if( StringFunctions.isEmpty( channel ) )
        {
            return false;
        }
        // Case is ignored, so "LIVESUPPORT" also matches the key "livesupport".
        return CHANNEL_KEY.equalsIgnoreCase( channel );
    }
}
