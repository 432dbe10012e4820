/*
 * Checks a WhatsApp setup against the Graph API: configure first reads the configured phone number
 * and, only if that read reports no error, subscribes the business account to the app with a POST.
 * Both calls go through request, which opens an authorized connection with fixed timeouts, writes
 * an optional JSON body, reads the response, and turns an HTTP status of 400 or more, or an
 * "error" field in a JSON body, into a message. A null result means success. Failures come back as
 * text rather than exceptions, while I/O problems still propagate as IOException.
 */
package com.inet.helpdesk.plugins.messengers.provider.whatsapp;

import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Small Meta Graph API client used to validate the configured WhatsApp phone
 * number and subscribe the WhatsApp Business Account to the app.
 */
public class WhatsAppWebhookSetupClient {

  /**
   * Shared serializer that writes request bodies and parses response bodies when looking for an
   * "error" field.
   */
  private static final Json JSON = new Json();

  /**
   * Root of every request URL; openConnection strips one trailing slash from it and appends the
   * version and the path.
   */
  private final String graphApiBaseUrl;

  public WhatsAppWebhookSetupClient() {
    this("https://graph.facebook.com");
  }

  /**
   * Package-visible so that code in this package can point the client at another base URL.
   */
  WhatsAppWebhookSetupClient(@Nonnull String graphApiBaseUrl) {
    this.graphApiBaseUrl = graphApiBaseUrl;
  }

  /**
   * @param graphApiVersion Meta Graph API version
   * @param accessToken token used for the Graph API call
   * @param phoneNumberId expected {@code phone_number_id}
   * @param wabaId expected WhatsApp Business Account ID
   * @return {@code null} when setup checks succeeded, otherwise the error text
   */
  public @Nullable String configure(@Nonnull String graphApiVersion,
                                    @Nonnull String accessToken,
                                    @Nonnull String phoneNumberId,
                                    @Nonnull String wabaId) throws IOException {
    // The subscription is only attempted once the phone number lookup has returned null, so a bad
    // phone number ID or token stops the setup before any POST is sent.
    String validationError = validatePhoneNumber(graphApiVersion, accessToken, phoneNumberId);
    if (validationError != null) {
      return validationError;
    }
    return subscribeWaba(graphApiVersion, accessToken, wabaId);
  }

  public @Nullable String validatePhoneNumber(@Nonnull String graphApiVersion,
                                              @Nonnull String accessToken,
                                              @Nonnull String phoneNumberId) throws IOException {
    // Only whether the call fails matters; the returned id and display number are not inspected.
    return request("GET", graphApiVersion, accessToken, phoneNumberId + "?fields=id,display_phone_number", null);
  }

  public @Nullable String subscribeWaba(@Nonnull String graphApiVersion,
                                        @Nonnull String accessToken,
                                        @Nonnull String wabaId) throws IOException {
    // The empty map still makes request send a JSON body with a Content-Type header, because only
    // a null payload skips the output stream.
    return request("POST", graphApiVersion, accessToken, wabaId + "/subscribed_apps", Map.of());
  }

  private @Nullable String request(@Nonnull String method,
                                   @Nonnull String graphApiVersion,
                                   @Nonnull String accessToken,
                                   @Nonnull String path,
                                   @Nullable Map<String, ?> payload) throws IOException {
    HttpURLConnection connection = openConnection(graphApiVersion, accessToken, path);
    connection.setRequestMethod(method);
    // The body must be written before getResponseCode, which sends the request; writing output
    // after reading input is rejected by HttpURLConnection.
    if (payload != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream outputStream = connection.getOutputStream()) {
        outputStream.write(JSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
      }
    }

    try {
      int responseCode = connection.getResponseCode();
      String responseBody = readResponseBody(connection, responseCode);
      // For example, a 403 with an empty error body yields "WhatsApp POST 42/subscribed_apps
      // failed with HTTP 403.", which is logged and returned without consulting graphError.
      if (responseCode >= 400) {
        String message = "WhatsApp " + method + " " + path + " failed with HTTP " + responseCode
                         + getResponseBodySuffix(responseBody);
        HelpDeskMessengersServerPlugin.LOGGER.warn(message);
        return message;
      }
      // A status below 400 can still carry a Graph "error" object; graphError returns its message,
      // or null when there is none.
      return graphError(method, path, responseBody);
    } finally {
      connection.disconnect();
    }
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
                      justification = "Graph API base URL is fixed to Meta in production; tests use local base URLs.")
  private @Nonnull HttpURLConnection openConnection(@Nonnull String graphApiVersion,
                                                    @Nonnull String accessToken,
                                                    @Nonnull String path) throws IOException {
    // For example, a base "root/" with version "v" and path "42/subscribed_apps" gives
    // "root/v/42/subscribed_apps"; the path may already carry a query string, as in the phone
    // number lookup.
    URL url = URI.create(trimTrailingSlash(graphApiBaseUrl) + "/" + graphApiVersion + "/" + path).toURL();
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Connecting and reading each give up after 10 seconds, which reaches the caller as an
    // IOException.
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(10_000);
    // The token travels in a bearer header, not in the URL.
    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    return connection;
  }

  private static @Nonnull String readResponseBody(@Nonnull HttpURLConnection connection,
                                                  int responseCode) throws IOException {
    // Error statuses expose their body on the error stream, which is null when the server sent
    // none; other statuses use the normal input stream.
    InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (inputStream == null) {
      // An empty string lets getResponseBodySuffix and graphError treat a missing body the same
      // way as an empty one.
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
      // An empty or non-JSON body either parses to null here or throws, and both paths end in a
      // null result.
      Map<?, ?> response = JSON.fromJson(responseBody, Map.class);
      Object error = response == null ? null : response.get("error");
      if (error == null) {
        return null;
      }
      // An error object contributes its "message" entry, which becomes the text "null" if that
      // entry is absent; any other error value is used through String.valueOf.
      String message = error instanceof Map<?, ?> errorMap ? String.valueOf(errorMap.get("message")) : String.valueOf(error);
      return "WhatsApp " + method + " " + path + " failed: " + message;
    } catch (RuntimeException ignore) {
      // A response body that is not JSON is not treated as an error.
      return null;
    }
  }

  private static @Nonnull String getResponseBodySuffix(@Nonnull String body) {
    // A blank body ends the message with a period; otherwise the raw body follows a colon.
    return body.isBlank() ? "." : ": " + body;
  }

  private static @Nonnull String trimTrailingSlash(@Nonnull String value) {
    // Removes at most one trailing slash.
    return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
  }
}
