/*
 * Reads the EuroOffice integration settings through static ConfigValue fields and derives the URLs
 * the helpdesk uses to reach the Document Server and to be reached back by it. A blank setting
 * counts as unset: the public URL falls back to the Document Server URL, the API script URL falls
 * back to the server URL plus the fixed api.js path, and the helpdesk's own URL falls back to the
 * system server URL or the incoming request. The session secret is generated on first use and
 * written into the current configuration.
 */
package com.inet.helpdesk.plugins.eurooffice.server;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.eurooffice.structure.EuroOfficeConfigKeys;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DocumentServerConfig {

  private static final ConfigValue<String> DOCUMENT_SERVER_URL = new ConfigValue<>(
          EuroOfficeConfigKeys.documentServerUrl);
  private static final ConfigValue<String> PUBLIC_URL = new ConfigValue<>(
          EuroOfficeConfigKeys.documentServerInternalUrl);
  private static final ConfigValue<String> HELPDESK_INTERNAL_URL = new ConfigValue<>(
          EuroOfficeConfigKeys.helpdeskInternalUrl);
  private static final ConfigValue<String> API_URL = new ConfigValue<>(
          EuroOfficeConfigKeys.documentServerApiUrl);
  private static final ConfigValue<String> JWT_SECRET = new ConfigValue<>(
          EuroOfficeConfigKeys.documentServerJwtSecret);
  private static final ConfigValue<String> SESSION_SECRET = new ConfigValue<>(
          EuroOfficeConfigKeys.sessionSecret);
  private static final ConfigValue<String> SYSTEM_SERVER_URL = new ConfigValue<>(ConfigKey.SERVER_URL);

  @Nonnull
  public String getDocumentServerUrl() {
    return getConfiguredServerUrl();
  }

  @Nonnull
  public String getPublicUrl() {
    String configured = getPublicUrlConfig();
    // Whitespace-only values also count as unset here, because isBlank is used rather than
    // isEmpty.
    return configured.isBlank() ? getDocumentServerUrl() : configured;
  }

  /**
   * The URL to load the editor {@code api.js} from: the configured API URL, or
   * else the Document Server URL plus the standard path.
   */
  @Nonnull
  public String getDocumentServerApiUrl() {
    return resolveApiUrl(getDocumentServerUrl(), getApiUrlConfig());
  }

  @Nonnull
  public String getRequestServerUrl(@Nonnull HttpServletRequest request) {
    String configured = getInternalUrlConfig();
    // A configured internal helpdesk URL is returned exactly as stored. Only the system-server-URL
    // branch of buildRequestServerUrl trims a trailing slash.
    return configured.isBlank() ? buildRequestServerUrl(request) : configured;
  }

  @Nonnull
  public String getSecret() {
    // May return a blank string, which isSecretConfigured reports as false.
    return JWT_SECRET.get();
  }

  public boolean isSecretConfigured() {
    return !getSecret().isBlank();
  }

  /**
   * Returns the session-signing secret, generating and storing a random one on
   * first use.
   */
  @Nonnull
  public String getOrCreateSessionSecret() {
    String secret = SESSION_SECRET.get();
    // A blank stored value is treated like a missing one, so it is replaced by a generated secret.
    if (secret != null && !secret.isBlank()) {
      return secret;
    }
    String generated = generateSecret();
    // Writes the generated value under the session secret key of the current configuration, so
    // later calls can find a stored value instead of generating a new one.
    ConfigurationManager.getInstance().getCurrent().put(EuroOfficeConfigKeys.sessionSecret.getKey(), generated);
    return generated;
  }

  /** Generates a cryptographically random, URL-safe secret (256 bits). */
  @Nonnull
  public static String generateSecret() {
    // 32 random bytes (256 bits) encode to 43 Base64url characters without padding. These use only
    // letters, digits, '-' and '_', so the secret needs no escaping in URLs.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  @Nonnull
  public static String getConfiguredServerUrl() {
    return DOCUMENT_SERVER_URL.get();
  }

  @Nonnull
  public static String getPublicUrlConfig() {
    return PUBLIC_URL.get();
  }

  @Nonnull
  public static String getInternalUrlConfig() {
    return HELPDESK_INTERNAL_URL.get();
  }

  @Nonnull
  public static String getApiUrlConfig() {
    return API_URL.get();
  }

  @Nullable
  public static String findServerUrl() {
    String value = getConfiguredServerUrl();
    // Turns an empty setting into null for callers that test presence rather than blankness.
    return value.isBlank() ? null : value;
  }

  @Nullable
  public static String getSystemServerUrl() {
    String value = SYSTEM_SERVER_URL.get();
    // Unlike the other getters, this one guards against a null value before testing for blankness.
    return value == null || value.isBlank() ? null : value;
  }

  @Nullable
  public static String getApiScriptUrl() {
    // Ignores the separately configured API URL, unlike getDocumentServerApiUrl, and returns null
    // rather than "" when no server URL is set.
    String serverUrl = getConfiguredServerUrl();
    if (serverUrl.isBlank()) {
      return null;
    }
    return serverUrl + "/web-apps/apps/api/documents/api.js";
  }

  public boolean isServerConfigured() {
    return !getDocumentServerUrl().isBlank();
  }

  @Nonnull
  public String buildRequestServerUrl(@Nonnull HttpServletRequest request) {
    String systemServerUrl = SYSTEM_SERVER_URL.get();
    // When the system server URL is set, it takes precedence over the request's own address. One
    // trailing slash is dropped, as the callers append paths that start with one.
    if (!systemServerUrl.isBlank()) {
      return systemServerUrl.endsWith("/") ? systemServerUrl.substring(0, systemServerUrl.length() - 1) : systemServerUrl;
    }
    // Without a system server URL, the base comes from ProxyHttpServletRequest.getHttpServerPort
    // for this request, then the context path.
    StringBuilder builder = new StringBuilder(ProxyHttpServletRequest.getHttpServerPort(request));
    String contextPath = ProxyHttpServletRequest.getContextPath(request);
    // An empty context path, as for the root context, adds nothing.
    if (contextPath != null && contextPath.length() > 0) {
      builder.append(contextPath);
    }
    return builder.toString();
  }

  @Nonnull
  private static String resolveApiUrl(@Nonnull String serverUrl, @Nonnull String apiUrl) {
    // Precedence: a non-blank API URL is returned as is. Otherwise, with a server URL "S", the
    // result is "S/web-apps/apps/api/documents/api.js". With both blank the result is "".
    if (!apiUrl.isBlank()) {
      return apiUrl;
    }
    if (serverUrl.isBlank()) {
      return "";
    }
    return serverUrl + "/web-apps/apps/api/documents/api.js";
  }
}
