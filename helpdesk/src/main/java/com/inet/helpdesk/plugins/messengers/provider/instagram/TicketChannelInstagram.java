package com.inet.helpdesk.plugins.messengers.provider.instagram;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.lib.util.StringFunctions;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Ticket channel for messenger requests received by the Instagram adapter.
 */
@InternalApi
public final class TicketChannelInstagram implements TicketChannel {

  /**
   * Creates the ticket channel.
   */
  public TicketChannelInstagram() {
  }

  /** @return the stable ticket channel id */
  @Override
  public @Nonnull String getKey() {
    // isResponsible compares stored ticket channel ids against this key, so changing it stops
    // existing values from matching.
    return "instagram";
  }

  /** @return the localized ticket channel name */
  @Override
  public @Nonnull String getDisplayName() {
    return HelpDeskMessengersServerPlugin.MSG.getMsg("messengers.ticket.channel.instagram");
  }

  /** @return the channel icon */
  public @Nonnull URL getIcon() {
    return TicketChannelInstagram.class.getResource("/com/inet/helpdesk/plugins/messengers/images/ticket_channel_instagram_32.png");
  }

  /**
   * Checks whether this instance owns a ticket channel id.
   *
   * @param channel channel id from ticket properties
   * @return {@code true} when the channel belongs to Instagram messengers
   */
  public boolean isResponsible(String channel) {
    // A null or empty channel id never belongs to this channel.
    if (StringFunctions.isEmpty(channel)) {
      return false;
    }
    // The match ignores case, so "Instagram" is also accepted.
    return channel.equalsIgnoreCase(getKey());
  }
}
