/*
 * Channel for tickets whose channel value, after trimming, begins with the mail reader prefix
 * "er_"; it supplies the key "email", a localized display name and a class-path icon.
 */
package com.inet.helpdesk.core.ticketmanager.channel;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.util.StringFunctions;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Implementation for the email channel
 */
@InternalApi
public final class TicketChannelEmail implements TicketChannel
{

  private static final String CHANNEL_KEY = "email";

  /**
   * Compared case-sensitively against the trimmed value, so " er_12" matches while "email" or
   * "ER_1" do not.
   */
  private static final String MAIL_READER_PREFIX = "er_";

  public TicketChannelEmail()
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
    return Tickets.MSG.getMsg( "ticket.channel.email" );
  }

  @Override
  public @Nonnull URL getIcon()
  {
    Class<TicketChannelEmail> emailClass = TicketChannelEmail.class;
    URL resource = emailClass.getResource( "/com/inet/helpdesk/images/ticketfield/ticket_channel_email_32.png" ); // $NON-NLS-1$
    return resource;
  }

  @Override
  public boolean isResponsible( String channel )
  {
    // Empty values are claimed by the client channel, so returning false keeps the two channels
    // from both matching them.
    if( StringFunctions.isEmpty( channel ) )
    {
      return false;
    }
    return channel.trim().startsWith( MAIL_READER_PREFIX );
  }
}
