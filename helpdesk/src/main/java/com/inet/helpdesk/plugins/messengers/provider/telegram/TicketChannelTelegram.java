/*
 * Ticket channel for Telegram, with the key "telegram", a localized display name and a bundled
 * 32-pixel icon. It also recognizes its own channel string.
 */
package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.lib.util.StringFunctions;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Represents the Telegram ticket channel.
 */
@InternalApi
public final class TicketChannelTelegram implements TicketChannel {

  @Override
  @Nonnull
  public String getKey() {
    return "telegram";
  }

  @Override
  @Nonnull
  public String getDisplayName() {
    return HelpDeskMessengersServerPlugin.MSG.getMsg("messengers.ticket.channel.telegram");
  }

  @Nonnull
  public URL getIcon() {
    return TicketChannelTelegram.class.getResource("/com/inet/helpdesk/plugins/messengers/images/ticket_channel_telegram_32.png");
  }

  /**
   * A null or empty channel returns false; any other value is compared to "telegram" ignoring
   * case.
   */
  public boolean isResponsible(String channel) {
    if (StringFunctions.isEmpty(channel)) {
      return false;
    }
    return channel.equalsIgnoreCase("telegram");
  }
}
