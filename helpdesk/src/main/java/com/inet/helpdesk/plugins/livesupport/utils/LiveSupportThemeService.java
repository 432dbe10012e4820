/*
 * Serves the live support stylesheet through the theme framework, with its colour values merged
 * from two sources. registerExtension registers the basic and main less files as theme resources
 * under APP_KEY. doServeCorporateTheme wraps the request so that the themecolors parameter yields
 * a JSON map: the variables parsed from the basic less file, overridden by the configured
 * THEME_COLORS JSON. That JSON is cached in COLOR_MAP_JSON under the class lock and dropped
 * whenever the configuration value is set. The parsed defaults are cached in DEFAULT_COLORS after
 * the first successful read.
 */
package com.inet.helpdesk.plugins.livesupport.utils;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportThemeStructureProvider;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.LessGenerator;
import com.inet.theme.server.ThemeResource;
import com.inet.theme.server.ThemeService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Theme service that serves the styles of the live support.
 */
public class LiveSupportThemeService extends ThemeService {

  /**
   * Lazily created singleton, guarded by the synchronized getInstance.
   */
  private static LiveSupportThemeService instance = null;

  /**
   * Variables parsed from the basic less file; stays null until a read succeeds, and callers only
   * ever receive copies.
   */
  private static Map<String, String> DEFAULT_COLORS = null;

  public static final String APP_KEY = "LiveSupportThemeService";

  // Location of basic style colors.
  private static final String LIVE_SUPPORT_BASIC_COLORS =
      "/com/inet/helpdesk/plugins/livesupport/client/styles/livesupport.basic.less";

  /**
   * Cached JSON of the merged colour map; null means it is rebuilt on the next themecolors lookup.
   * It is read and written only while holding the class lock.
   */
  private static String COLOR_MAP_JSON = null;

  /**
   * Configured colour overrides as a JSON object string; an empty string means no overrides are
   * applied.
   */
  private static ConfigValue<String> THEME_COLORS = new ConfigValue<String>(LiveSupportThemeStructureProvider.LIVE_SUPPORT_THEMECOLORS) {
    @Override
    protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
      // The cache is cleared after the new value is stored, so the next rebuild reads the new
      // value.
      super.setValue(strValue);
      synchronized (LiveSupportThemeService.class) {
        COLOR_MAP_JSON = null;
      }
    }
  };

  protected LiveSupportThemeService() {
    super(APP_KEY, false);
  }

  /**
   * Gets the instance of the theme service.
   *
   * @return the instance of the theme service
   */
  public static synchronized LiveSupportThemeService getInstance() {
    if (instance == null) {
      instance = new LiveSupportThemeService();
    }
    return instance;
  }

  /**
   * Register the resources and the services.
   *
   * @param spm - the plugin manager
   */
  public static void registerExtension(ServerPluginManager spm) {
    // Both resources share APP_KEY; this basic file is the same one getDefaultColors parses.
    spm.register(ThemeResource.class, new ThemeResource(APP_KEY,
        LiveSupportThemeService.class.getResource(LIVE_SUPPORT_BASIC_COLORS)));
    spm.register(ThemeResource.class, new ThemeResource(APP_KEY,
        LiveSupportThemeService.class.getResource("/com/inet/helpdesk/plugins/livesupport/client/styles/livesupport.less")));
  }

  /**
   * Use this instead of super.serveCorporateTheme to provide the live support theme colors merged with the default
   * colors.
   *
   * @param request to serve
   * @param response to write to
   * @return if everything was OK
   */
  public boolean doServeCorporateTheme(HttpServletRequest request, HttpServletResponse response) {
    // Only the themecolors parameter is replaced; every other parameter comes from the wrapped
    // request.
    HttpServletRequestWrapper servletRequest = new HttpServletRequestWrapper(request) {
      @Override
      public String getParameter(@Nullable String name) {
        if ("themecolors".equals(name)) {
          synchronized (LiveSupportThemeService.class) {
            if (COLOR_MAP_JSON == null) {
              HashMap<String, String> defaultColors = getDefaultColors();
              // TreeMap sorts the keys, so the cached JSON lists the variables in a stable
              // alphabetical order.
              TreeMap<String, String> colorMap = new TreeMap<>(defaultColors);
              if (THEME_COLORS.get().length() > 0) {
                // Parses the configured overrides; a null result stops the rebuild with a
                // NullPointerException from requireNonNull.
                HashMap<String, String> colorJsonMap = new Json().fromJson(THEME_COLORS.get(), HashMap.class);
                Objects.requireNonNull(colorJsonMap);
                for (Map.Entry<String, String> entry : colorJsonMap.entrySet()) {
                  String value = entry.getValue();
                  // Keys ending in size get a px unit when it is missing; for example, "fontsize":
                  // "14" becomes "14px", while "14px" stays unchanged.
                  if (entry.getKey().endsWith("size") && !value.endsWith("px")) {
                    value = value + "px";
                  }
                  // Configured values replace defaults that have the same key, and new keys are
                  // added.
                  colorMap.put(entry.getKey(), value);
                }
              }
              // Do json representation only once.
              COLOR_MAP_JSON = new Json().toJson(colorMap);
            }
            return COLOR_MAP_JSON;
          }
        }
        return super.getParameter(name);
      }
    };
    // The base class serves the theme from the wrapped request, so it reads the merged colours.
    ThemeService.THEMESERVEDSTATE result = super.serveCorporateTheme(servletRequest, response);
    // Only the error and notheme states count as failure; every other state returns true.
    return !(result.equals(THEMESERVEDSTATE.error) || result.equals(THEMESERVEDSTATE.notheme));
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
      justification = "The URL uses an internal resource only and does not use any user generated input")
  public HashMap<String, String> getDefaultColors() {
    if (DEFAULT_COLORS == null) {
      try {

        URL url = LiveSupportThemeService.class
            .getResource("/com/inet/helpdesk/plugins/livesupport/client/styles/livesupport.basic.less");
        URLConnection openConnection = Objects.requireNonNull(url).openConnection();
        try (InputStream is = openConnection.getInputStream()) {
          byte[] data = LessGenerator.getDataFromInputStream(is);
          String data1 = new String(data);
          String[] lines = data1.split("\r?\n");

          HashMap<String, String> map = new HashMap<>();

          for (String line : lines) {
            // Only lines that start with @ and contain a colon after the first character and a
            // semicolon are taken; for example, "@main: #123456;" yields key "@main" and value
            // "#123456". An indented line is ignored because this check runs before trimming.
            if (line.length() > 0 && line.indexOf(':') > 0 && line.indexOf(';') > 0 && line.startsWith("@")) {
              line = line.trim();
              if (line.endsWith(";")) {
                line = line.substring(0, line.length() - 1);
              }
              // Splits at the first colon, so a value that contains further colons stays intact.
              int index = line.indexOf(':');
              String key = line.substring(0, index).trim();
              String value = line.substring(index + 1).trim();

              map.put(key, value);

            }
          }

          // Stored as an unmodifiable view; the return below copies it for the caller.
          DEFAULT_COLORS = Collections.unmodifiableMap(map);
        }
      } catch (Throwable e) {
        LiveSupportServerPlugin.LOGGER.error(e);
        return new HashMap<>();
      }
    }
    return new HashMap<>(DEFAULT_COLORS);
  }
}
