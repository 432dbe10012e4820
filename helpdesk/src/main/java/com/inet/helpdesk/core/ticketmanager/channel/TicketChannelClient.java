/*
 * Channel for tickets whose stored channel value is empty: it reports the key "client", a
 * localized display name and a 32x32 icon loaded from the class path, and claims any value that
 * StringFunctions.isEmpty treats as empty.
 */
package com.inet.helpdesk.core.ticketmanager.channel;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Implementation for the client side
 */
@InternalApi
public final class TicketChannelClient implements TicketChannel
{

  public static final String CHANNEL_KEY = "client";

  public TicketChannelClient()
  {
    super();
  }

  @Override
  public @Nonnull String getKey()
  {
    return CHANNEL_KEY;
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    // requireNonNull turns a null message lookup into a NullPointerException instead of breaking
    // the @Nonnull contract.
    return Objects.requireNonNull( Tickets.MSG.getMsg( "ticket.channel.client" ) );
  }

  @Override
  public @Nonnull URL getIcon()
  {
    Class<TicketChannelClient> clientClass = TicketChannelClient.class;
    URL resource = clientClass.getResource( "/com/inet/helpdesk/images/ticketfield/ticket_channel_client_32.png" ); // $NON-NLS-1$
    return resource;
  }

  @Override
  public boolean isResponsible( String channel )
  {
    // A non-empty value such as "er_5" returns false here, leaving it to another channel.
    if( StringFunctions.isEmpty( channel ) )
    {
      return true;
    }
    return false;
  }
}
