/*
 * Builds one JavaScript response for the live support client. It holds a fixed list of client
 * scripts, then three generated snippets, then the client i18n messages. The snippets come from
 * suppliers, so each time they run they produce a new random id registered in
 * LiveSupportPreflightSessionCache. They also produce a configuration derived from the servlet
 * request bound to SessionStore. The last snippet is a stylesheet rendered through
 * LiveSupportThemeService or taken from the bundled default CSS.
 */
package com.inet.helpdesk.plugins.livesupport.utils;

import com.inet.classloader.I18nMessages;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.livesupport.server.session.LiveSupportPreflightSessionCache;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The Combined file contains all scripts that are needed to build the WebSocket for communication. It starts with a
 * Session id that marks the Session for the WebSocket as active. It also contains a Configuration that is derived from
 * the servlet request that started the combined file, and the styles.
 */
public class LiveSupportCombinedFile extends FileCombiner.CombinedFile {

  /**
   * I18N for texts needed in client scripts, like client messages or tooltips.
   */
  public static final I18nMessages CLIENT_MESSAGES = new I18nMessages(
      "com.inet.helpdesk.plugins.livesupport.client.i18n.ClientMessages", LiveSupportCombinedFile.class);

  /**
   * Bundled stylesheet that getStyles copies when the theme plugin is not loaded or the corporate
   * theme could not be served.
   */
  private static final URL DEFAULT_CSS =
      LiveSupportCombinedFile.class.getResource("/com/inet/helpdesk/plugins/livesupport/client/styles/livesupport.compiled.css");

  /**
   * One shared SecureRandom supplies both random halves of every live support id.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Creates the combined file.
   */
  public LiveSupportCombinedFile() {
    // Starts with an empty URL list; all content is registered by the calls that follow.
    super("application/x-javascript; charset=utf-8", new URL[0]);

    // Library scripts under lib are registered before the connection, attachment, UI and
    // controller scripts; reordering these calls changes the order in which they are registered.
    add(LiveSupportServerPlugin.class, "client/js/i18n.js");
    add(LiveSupportServerPlugin.class, "client/js/lib/events.js");
    add(LiveSupportServerPlugin.class, "client/js/lib/prototype.array.js");
    add(LiveSupportServerPlugin.class, "client/js/lib/prototype.element.js");
    add(LiveSupportServerPlugin.class, "client/js/lib/dragging.js");
    add(LiveSupportServerPlugin.class, "client/js/connections.js");
    add(LiveSupportServerPlugin.class, "client/js/attachments.js");
    add(LiveSupportServerPlugin.class, "client/js/lazy-load.js");
    add(LiveSupportServerPlugin.class, "client/js/ui-components.js");
    add(LiveSupportServerPlugin.class, "client/js/controller.js");
    // Each run of this supplier creates and registers a new id and assigns it as a quoted string
    // to $.id; the id holds only letters and digits, so no escaping is needed inside the quotes.
    addRuntimeData(() -> new FastByteArrayInputStream(("(function(g){g.id='" + createLiveSupportId() + "'})($);").getBytes()));
    // The configuration map is serialized with Json and assigned to $.Config, giving an object
    // with BASE_URL and API_PATH ("/api/ticket").
    addRuntimeData(() -> new FastByteArrayInputStream(
        ("(function(g){g.Config=" + new Json().toJson(getConfiguration()) + "})($);").getBytes()));
    // The CSS text is serialized as a JSON string and assigned to $.Styles.
    addRuntimeData(() -> new FastByteArrayInputStream(
            ("(function(g){g.Styles=" + new Json().toJson(getStyles()) + "})($);").getBytes()));

    // Adds the ClientMessages bundle so the client scripts can look up their texts.
    addMessages(CLIENT_MESSAGES);
  }

  /**
   * Creates the livesupport id and marks the session with the created long id as active live support session.
   *
   * @return live support session id.
   */
  private String createLiveSupportId() {
    // Two unsigned 64-bit random values, each 1 to 20 decimal digits, are appended without a
    // separator; for example, 20 digits plus 19 digits after the 11-character prefix gives a
    // 50-character id.
    String liveSupportId = "LiveSupport" + Long.toUnsignedString(RANDOM.nextLong())
        + Long.toUnsignedString(RANDOM.nextLong());
    // The id is registered before it is returned, so the cache already knows it when the script
    // containing it is delivered.
    LiveSupportPreflightSessionCache.createSessionAuthToken(liveSupportId, true);
    return liveSupportId;
  }

  /**
   * Renders the live support CSS into memory and returns it as text, or returns null after logging
   * any failure.
   */
  private String getStyles() {
    final ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
    try (FastByteArrayOutputStream out = new FastByteArrayOutputStream()) {
      // Only getOutputStream is overridden, so everything the theme service writes lands in the
      // local buffer; other response calls go to NopHttpServletResponse.
      HttpServletResponse response = new NopHttpServletResponse() {

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
          return new ServletOutputStream() {

            @Override
            public void write(int b) throws IOException {
              out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
              out.write(b, off, len);
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
              // do nothing
            }

            // Always ready, since writes go straight to the in-memory buffer and never block.
            @Override
            public boolean isReady() {
              return true;
            }
          };
        }
      };
      // Short-circuit evaluation means the theme service is never consulted when the theme plugin
      // is absent; a false result from doServeCorporateTheme (error or no theme) also selects the
      // default CSS.
      if (!serverPluginManager.isPluginLoaded("theme")
          || !LiveSupportThemeService.getInstance().doServeCorporateTheme(SessionStore.getHttpServletRequest(), response)) {
        try (InputStream inputStream = DEFAULT_CSS.openStream()) {
          IOFunctions.copyData(inputStream, response.getOutputStream());
        }
      }
      return out.toString();
    } catch (Throwable e) {
      // Any Throwable, including a failure to read the default CSS, is logged and the method falls
      // through to return null.
      LiveSupportServerPlugin.LOGGER.error(e);
    }

    return null;
  }

  /**
   * Builds the client configuration from the current request; it fails with IllegalStateException
   * when no request is bound to SessionStore.
   */
  private Map<String, Object> getConfiguration() {
    Map<String, Object> configuration = new HashMap<>();
    HttpServletRequest request = SessionStore.getHttpServletRequest();
    if (request == null) {
      throw new IllegalStateException("There was no servlet request. What did you try to do?");
    }
    // BASE_URL is the result of ProxyHttpServletRequest.getHttpServerPort followed by the context
    // path, for example that result plus "/helpdesk".
    String rootPath = ProxyHttpServletRequest.getHttpServerPort(request) + request.getContextPath();
    configuration.put("BASE_URL", rootPath);
    configuration.put("API_PATH", "/api/ticket");
    return configuration;
  }
}
