/*
 * Describes the Facebook ticket channel: its key "facebook", a localized display name, a 32-pixel
 * icon loaded from the plugin's resources, and a check of which channel names it handles.
 */
package com.inet.helpdesk.plugins.messengers.provider.facebook;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.lib.util.StringFunctions;

import java.net.URL;

import javax.annotation.Nonnull;

@InternalApi
public final class TicketChannelFacebook implements TicketChannel {

  @Override
  @Nonnull
  public String getKey() {
    return "facebook";
  }

  @Nonnull
  @Override
  public String getDisplayName() {
    return HelpDeskMessengersServerPlugin.MSG.getMsg("messengers.ticket.channel.facebook");
  }

  @Nonnull
  public URL getIcon() {
    return TicketChannelFacebook.class.getResource("/com/inet/helpdesk/plugins/messengers/images/ticket_channel_facebook_32.png");
  }

  /**
   * Channel names are compared to the key ignoring case, so "Facebook" matches. Input that
   * StringFunctions.isEmpty reports as empty returns false first.
   */
  public boolean isResponsible(String channel) {
    if (StringFunctions.isEmpty(channel)) {
      return false;
    }
    return channel.equalsIgnoreCase(getKey());
  }
}
