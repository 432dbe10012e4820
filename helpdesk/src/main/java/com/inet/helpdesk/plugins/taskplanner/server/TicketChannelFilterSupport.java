package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provides support for using ticket channels in series definitions.
 */
public final class TicketChannelFilterSupport
{
    private TicketChannelFilterSupport()
    {
        // not intended for instances
    }

    /**
     * Returns the keys used for each channel.
     *
     * @return the channel keys, with their names as labels
     */
    public static ArrayList<LocalizedKey> getChannelKeys()
    {
        ArrayList<LocalizedKey> keys = new ArrayList<>();
        // Keys come out in the same display-name order that getChannels produces.
        getChannels().forEach( ch -> keys.add( new LocalizedKey( ch.getKey(), ch.getDisplayName() ) ) );
        return keys;
    }

    /**
     * @param ticket a ticket
     * @return the key of the channel that considers itself responsible for the specified ticket,
     *         or "client" if no such channel exists
     */
    public static @Nonnull String getChannelKey( @Nonnull TicketVO ticket )
    {
        // Channels are asked in display-name order and the first one that claims this
        // getEmailEingang value wins, so that order decides when several channels claim it.
        String ticketChannel = ticket.getEmailEingang();
        for( TicketChannel ch : getChannels() )
        {
            if( ch.isResponsible( ticketChannel ) )
            {
                return ch.getKey();
            }
        }

        // This fallback is also the result when no channels are registered at all.
        return "client";
    }

    /**
     * Checks if a ticket was received on a particular channel.
     *
     * @param ticket the ticket
     * @param selectedChannelKey the key of the selected channel to check
     * @return {@code true} if the key is the channel that claims to be responsible for the
     *         specified ticket
     */
    public static boolean matches( @Nonnull TicketVO ticket, String selectedChannelKey )
    {
        // Objects.equals tolerates a null selectedChannelKey, which simply never equals the key
        // that was found.
        return Objects.equals( selectedChannelKey, getChannelKey( ticket ) );
    }

    /**
     * Returns the display name for the specified channel.
     *
     * @param channelKey the key of a channel
     * @return the channel's display name, or an empty string if the channel was not found
     */
    public static @Nonnull String getDisplayName( String channelKey )
    {
        // The first channel with a matching key in sorted order supplies the name. If none
        // matches, the result is "" and not null.
        return getChannels()
                        .stream()
                        .filter( ch -> Objects.equals( ch.getKey(), channelKey ) )
                        .findFirst()
                        .map( TicketChannel::getDisplayName )
                        .orElse( "" );
    }

    /**
     * Returns the channel's icon URL.
     *
     * @param channelKey the key of a channel
     * @return a string representation of the channel's icon URL,
     *      or null if the channel was not found or doesn't have an icon
     */
    public static String getIcon( String channelKey )
    {
        // A channel whose getIcon returns null leaves the Optional empty, so URL::toString is
        // never called with null and the result is null.
        return getChannels()
                        .stream()
                        .filter( ch -> Objects.equals( ch.getKey(), channelKey ) )
                        .findFirst()
                        .map( TicketChannel::getIcon )
                        .map( URL::toString )
                        .orElse( null );
    }

    private static List<TicketChannel> getChannels()
    {
        // The plugin manager's result is copied into a new list so that the sort below does not
        // reorder it.
        List<TicketChannel> channels = new ArrayList<>( ServerPluginManager.getInstance().get( TicketChannel.class ) );
        Collator collator = Collator.getInstance();
        // SECONDARY strength in the default locale ignores case but keeps accents. Canonical
        // decomposition makes precomposed and combining-mark forms of a name sort the same. The
        // collator is rebuilt on every call.
        collator.setStrength( Collator.SECONDARY );
        collator.setDecomposition( Collator.CANONICAL_DECOMPOSITION );
        channels.sort( Comparator.comparing( TicketChannel::getDisplayName, collator ) );
        return channels;
    }
}
