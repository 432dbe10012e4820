package com.inet.helpdesk.plugins.messengers.provider;

import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the icon of a {@link MessengerChannelProvider}, looked up by its
 * key. If no provider or icon is found, a fallback icon is served.
 */
public class MessengerChannelProviderIcon extends ServiceMethod<Void, Void> {

  private static final String PARAM_PROVIDER_KEY = "providerKey";
  /**
   * Resolved once when the class loads. It is null if the resource is missing.
   */
  private static final URL FALLBACK_ICON_URL = HelpDeskMessengersServerPlugin.class
      .getResource("/com/inet/helpdesk/plugins/messengers/images/messengers_settings_48.png");

  public String getMethodName() {
    return "getMessengerChannelProviderIcon";
  }

  public short getMethodType() {
    return 2;
  }

  @Override
  public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void payload)
      throws IOException {
    String providerKey = request.getParameter(PARAM_PROVIDER_KEY);
    URL iconUrl = resolveIconUrl(providerKey);
    // Covers an empty key, an unknown key, a missing plugin manager and a provider without an
    // icon.
    if (iconUrl == null) {
      iconUrl = FALLBACK_ICON_URL;
    }
    AngularContentService.serveStaticContent(request, response, iconUrl, "", true);
    return null;
  }

  /**
   * Looks up the {@link MessengerChannelProvider} with the given key. The key comes from the client and
   * therefore must only match a registered provider - the resource URL is never built from it.
   */
  private static URL resolveIconUrl(@Nullable String providerKey) {
    // Null or empty keys skip the provider lookup.
    if (StringFunctions.isEmpty(providerKey)) {
      return null;
    }
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // Without a plugin manager no provider can be found, so the fallback icon is served.
    if (spm == null) {
      return null;
    }
    for (MessengerChannelProvider provider : spm.get(MessengerChannelProvider.class)) {
      // Needs an exact match against a registered provider's key, and the first match wins. The
      // key is never used to build a path.
      if (providerKey.equals(provider.getKey())) {
        return provider.getIcon();
      }
    }
    return null;
  }
}
