/*
 * Validates an Instagram account against the Graph API and subscribes it to message webhooks.
 * configure runs validation and then subscription, stopping at the first error. Both calls go
 * through request, which builds the URL from base, version and path, sends a bearer token and an
 * optional JSON body, and returns null on success. Failures come back as readable strings, from an
 * HTTP status of 400 or more or from an "error" field in a successful body. Only connection-level
 * problems are thrown as IOException.
 */
package com.inet.helpdesk.plugins.messengers.provider.instagram;

import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Minimal Instagram Graph API client for webhook setup and validation.
 */
public class InstagramWebhookSetupClient {

  /**
   * One shared instance serializes payloads and parses responses.
   */
  private static final Json JSON = new Json();

  /**
   * A trailing slash is tolerated because openConnection trims one before joining.
   */
  private final String graphApiBaseUrl;

  /**
   * Creates a client for the production Instagram Graph API host.
   */
  public InstagramWebhookSetupClient() {
    this("https://graph.instagram.com");
  }

  /**
   * Package-private so the base URL can point at another host, such as a local test server.
   */
  InstagramWebhookSetupClient(@Nonnull String graphApiBaseUrl) {
    this.graphApiBaseUrl = graphApiBaseUrl;
  }

  /**
   * Validates the account and subscribes the token to Messaging Instagram Webhooks.
   *
   * @return an error message when setup fails, otherwise {@code null}
   */
  public @Nullable String configure(@Nonnull String graphApiVersion,
      @Nonnull String accessToken,
      @Nonnull String instagramAccountId) throws IOException {
    // Subscription is attempted only after the token has proved it can read the account.
    String error = validateInstagramAccount(graphApiVersion, accessToken, instagramAccountId);
    if (error != null) {
      return error;
    }
    return subscribeInstagramAccount(graphApiVersion, accessToken, instagramAccountId);
  }

  /**
   * Validates that the access token can read the Instagram account.
   *
   * @return an error message when setup fails, otherwise {@code null}
   */
  public @Nullable String validateInstagramAccount(@Nonnull String graphApiVersion,
      @Nonnull String accessToken,
      @Nonnull String instagramAccountId) throws IOException {
    // Only an error in the response matters; the returned id and username are not used.
    return request("GET", graphApiVersion, accessToken, instagramAccountId + "?fields=id,username", null);
  }

  /**
   * Subscribes the Instagram account to message webhooks.
   *
   * @return an error message when setup fails, otherwise {@code null}
   */
  public @Nullable String subscribeInstagramAccount(@Nonnull String graphApiVersion,
      @Nonnull String accessToken,
      @Nonnull String instagramAccountId) throws IOException {
    // Passing an empty map rather than null makes request send a JSON body with a content type,
    // not a bare POST.
    return request("POST", graphApiVersion, accessToken,
        instagramAccountId + "/subscribed_apps?subscribed_fields=messages", Map.of());
  }

  private @Nullable String request(@Nonnull String method,
      @Nonnull String graphApiVersion,
      @Nonnull String accessToken,
      @Nonnull String path,
      @Nullable Map<String, ?> payload) throws IOException {
    HttpURLConnection connection = openConnection(graphApiVersion, accessToken, path);
    connection.setRequestMethod(method);
    // GET passes null, so no body or Content-Type header is sent.
    if (payload != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream outputStream = connection.getOutputStream()) {
        outputStream.write(JSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
      }
    }

    // The connection is disconnected in every case, including when reading throws.
    try {
      int responseCode = connection.getResponseCode();
      String responseBody = readResponseBody(connection, responseCode);
      // Example: a 400 with an empty body gives "Instagram GET 123?fields=id,username failed with
      // HTTP 400."
      if (responseCode >= 400) {
        String error = "Instagram " + method + " " + path + " failed with HTTP "
            + responseCode + getResponseBodySuffix(responseBody);
        HelpDeskMessengersServerPlugin.LOGGER.warn(error);
        return error;
      }
      // A successful status can still carry an error object, so the body is checked as well.
      return graphError(method, path, responseBody);
    } finally {
      connection.disconnect();
    }
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
      justification = "Graph API base URL is fixed to Instagram in production; tests use local base URLs.")
  private @Nonnull HttpURLConnection openConnection(@Nonnull String graphApiVersion,
      @Nonnull String accessToken,
      @Nonnull String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) URI
        .create(trimTrailingSlash(graphApiBaseUrl) + "/" + graphApiVersion + "/" + path)
        .toURL()
        .openConnection();
    // Ten-second limits; a timeout surfaces as an IOException from getResponseCode and reaches the
    // caller.
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(10_000);
    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    return connection;
  }

  private static @Nonnull String readResponseBody(@Nonnull HttpURLConnection connection,
      int responseCode) throws IOException {
    // Error responses are read from the error stream, which may be null, and then the body is "".
    InputStream inputStream = responseCode >= 400 ? connection.getErrorStream()
        : connection.getInputStream();
    if (inputStream == null) {
      return "";
    }
    try (InputStream stream = inputStream) {
      return IOFunctions.readString(stream, StandardCharsets.UTF_8);
    }
  }

  private static @Nullable String graphError(@Nonnull String method,
      @Nonnull String path,
      @Nonnull String responseBody) {
    try {
      // A body that does not parse, or whose top level is not an object, throws and is treated as
      // success. A null parse result or a missing "error" key also means success.
      Map<?, ?> response = JSON.fromJson(responseBody, Map.class);
      Object error = response == null ? null : response.get("error");
      if (error == null) {
        return null;
      }
      // An error object yields its "message" value, which is "null" if absent; any other error
      // value is rendered with String.valueOf.
      String message = error instanceof Map<?, ?> ? String.valueOf(((Map<?, ?>) error).get("message"))
          : String.valueOf(error);
      return "Instagram " + method + " " + path + " failed: " + message;
    } catch (RuntimeException e) {
      // Unparsable response bodies are not treated as errors.
      return null;
    }
  }

  private static @Nonnull String getResponseBodySuffix(@Nonnull String body) {
    // A blank body ends the message with "."; otherwise ": " and the raw body are appended.
    return body.isBlank() ? "." : ": " + body;
  }

  /**
   * Removes at most one trailing slash.
   */
  private static @Nonnull String trimTrailingSlash(@Nonnull String value) {
    return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
  }
}
