/*
 * Describes the channel through which a ticket arrived, resolved from the ticket's stored string
 * by asking each TicketChannel plugin whether it is responsible for it. The first responsible
 * plugin supplies the channel key, which is used for icons and sort grouping, and its display
 * name, which is used for display. When no plugin claims the value, the plugin named "client" is
 * used instead. Lookups by name throw IllegalStateException when the plugin cannot be found; the
 * icon and sort-group paths catch this and fall back.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link TicketFieldDefinition} for the ticket channel as HDCore.
 * 
 */
public class TicketFieldDefinitionTicketChannel extends TicketFieldDefinition implements TicketFieldDefinitionHDCore
{
    
    /**
     * Creates a new instance for the fixed ticket attribute {@link Tickets#ATTRIBUTE_EMAIL_EINGANG}.
     * 
     * @param prio the priority for this field definition. Fields with a higher priority are sorted higher in list view.
     */
    public TicketFieldDefinitionTicketChannel( int prio )
    {
        super( Tickets.ATTRIBUTE_EMAIL_EINGANG, true, true, prio );
    }
    
    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // As with the status column, sizes up to 16 use the base image, up to 32 the @2x image,
        // and larger sizes the @3x image.
        if( iconSize <= 16 )
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/ticket_channel_16.png" );
        if( iconSize <= 32 )
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/ticket_channel_16@2x.png" );
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/ticket_channel_16@3x.png" );
    }
    
    @Override
    public String getValueAsStringForIcon(@Nonnull TicketVO ticket)
    {
        // The plugins are checked in the order the plugin manager returns them, so if two channels
        // are responsible for the same value, the first one wins.
        String ticketChannel = ticket.getEmailEingang();
        List<@Nonnull TicketChannel> list = ServerPluginManager.getInstance().get( TicketChannel.class );
        for( TicketChannel channel : list )
        {
            if( channel.isResponsible( ticketChannel ) )
                return channel.getKey();
        }
        // This fallback returns the "client" channel's key for any value no plugin claims. The
        // code does not catch an exception here, so a missing "client" plugin propagates to the
        // caller.
        return ServerPluginManager.getInstance().getSingleInstanceByName( TicketChannel.class, "client", false ).getKey();
    }
    
    @Override
    public URL getIconForValue(String valueAsString, int size) 
    {
        // An empty key has no channel, so no icon is returned and no lookup happens.
        if( StringFunctions.isEmpty( valueAsString ) )
            return null;
        try
        {
            TicketChannel channel = ServerPluginManager.getInstance().getSingleInstanceByName( TicketChannel.class, valueAsString, false );
            return channel.getIcon();
        }
        catch( IllegalStateException e )
        {
            // An unknown channel key means the value gets no icon, rather than causing an error.
            return null;
        }
    }
    
    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // Tickets are grouped by channel key, and the lambda turns each key into a sort group,
        // using the plugin's display name as the label when the plugin can be found.
        return new ByIDSortGroupInformation( Tickets.ATTRIBUTE_EMAIL_EINGANG.getKey(), sortGroupKey -> {
            String displayName = sortGroupKey;
            try
            {
                TicketChannel channel = ServerPluginManager.getInstance().getSingleInstanceByName( TicketChannel.class, sortGroupKey, false );
                displayName = channel.getDisplayName();
            }
            catch( IllegalStateException e )
            {
                // If we cannot get the name from the plugin then we use just the key.
            }
            // If the lookup failed, the label falls back to the raw key.
            return new SortGroup( displayName, true, sortGroupKey );
        })
        {
            @Override
            public String getSortGroupKey(TicketVO ticket)
            {
                // The group key uses the same resolution as the icon value, so the keys passed to
                // the lambda above are plugin keys that getSingleInstanceByName can look up.
                return TicketFieldDefinitionTicketChannel.this.getValueAsStringForIcon( ticket );
            }
        };
    }
    
    @Override
    public String getDisplayValue( @Nonnull TicketVO ticket )
    {
        // This mirrors getValueAsStringForIcon but returns the display name, so the shown text and
        // the icon always come from the same resolved channel.
        String ticketChannel = ticket.getEmailEingang();
        List<@Nonnull TicketChannel> list = ServerPluginManager.getInstance().get( TicketChannel.class );
        for( TicketChannel channel : list )
        {
            if( channel.isResponsible( ticketChannel ) )
                return channel.getDisplayName();
        }
        return ServerPluginManager.getInstance().getSingleInstanceByName( TicketChannel.class, "client", false ).getDisplayName();
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        // No FieldSettingsType is assigned to this field, so null is returned.
        return null;
    }
    
}
