package com.inet.helpdesk.core.ticketmanager.channel;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * API for the ticket field "channel", this API is experimental and not intended for external usage
 */
@InternalApi
public interface TicketChannel extends NamedExtension
{

  /**
   * Implements a simple {@link NamedExtension}, name is 1 to 1 as we use the identifier as name.
   */
  @Override
  default @Nonnull String getExtensionName()
  {
    // The key is reused as the extension name, so both always stay identical; changing a channel's
    // key also changes its extension name, and an empty key gives an empty name.
    return getKey();
  }

  /**
   * @return the key which is store as value in the ticket field
   */
  @Nonnull
  String getKey();

  /**
   * @return a display name for this channel
   */
  @Nonnull
  String getDisplayName();

  /**
   * An icon from this plugin, icon size is 32x32 pixel
   */
  @Nonnull
  URL getIcon();

  /**
   * Should return true if the value of the ticket field "channel" is responsible for this channel
   * @param ticketChannelValue the value from the ticket field "channel"
   * @return true if this implementation is responsible for handling the given ticketChannelValue
   */
  boolean isResponsible( String ticketChannelValue );
}
