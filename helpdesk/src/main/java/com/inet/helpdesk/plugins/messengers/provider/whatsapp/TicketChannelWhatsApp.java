package com.inet.helpdesk.plugins.messengers.provider.whatsapp;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.lib.util.StringFunctions;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Ticket channel implementation for messages from WhatsApp.
 */
@InternalApi
public final class TicketChannelWhatsApp implements TicketChannel
{

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getKey()
  {
    // Also used as the "channel" value that marks WhatsApp rows in the shared account list.
    return WhatsAppAccountStore.CHANNEL_ID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getDisplayName()
  {
    return HelpDeskMessengersServerPlugin.MSG.getMsg("messengers.ticket.channel.whatsapp");
  }

  /**
   * Returns the icon of this channel.
   *
   * @return the channel icon
   */
  @Nonnull
  public URL getIcon()
  {
    return TicketChannelWhatsApp.class
        .getResource("/com/inet/helpdesk/plugins/messengers/images/ticket_channel_whatsapp_32.png");
  }

  /**
   * Checks whether this channel handles the given channel key.
   *
   * @param channel channel key
   * @return true for the WhatsApp channel key, ignoring case
   */
  public boolean isResponsible(String channel)
  {
    // Null or empty keys never belong to this channel, so the comparison below never runs on null.
    if (StringFunctions.isEmpty(channel))
      return false;
    // Accepts any casing, e.g. "WhatsApp", although getKey returns only the lowercase key.
    return channel.equalsIgnoreCase(WhatsAppAccountStore.CHANNEL_ID);
  }
}
