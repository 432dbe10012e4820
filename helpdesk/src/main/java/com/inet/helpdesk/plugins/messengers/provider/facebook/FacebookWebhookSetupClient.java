/*
 * Sets up the app's page webhook with the Graph API in three calls that must run in order. First
 * debug_token yields the App ID. Then the app subscription is posted with an app access token
 * built from that ID and the App Secret. Only if that succeeds is the page subscribed to the app.
 * A Graph "error" field in a response comes back as a message string, with null meaning success,
 * while HTTP status 400 or higher surfaces as an IOException. All calls share one request path
 * that builds the versioned URL, sends the token as a bearer header and applies 10-second
 * timeouts.
 */
package com.inet.helpdesk.plugins.messengers.provider.facebook;

import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Makes the App ID based webhook subscription calls, discovering the App ID
 * from the access token. It uses the App Secret only inside this server-side flow.
 */
public class FacebookWebhookSetupClient {

  /**
   * One shared Json instance serves all parsing and serialising in this class.
   */
  private static final Json JSON = new Json();

  private final String graphApiBaseUrl;

  public FacebookWebhookSetupClient() {
    this("https://graph.facebook.com");
  }

  /**
   * Package-private so another base URL can be given. A trailing slash on it is trimmed when each
   * URL is built.
   */
  FacebookWebhookSetupClient(@Nonnull String graphApiBaseUrl) {
    this.graphApiBaseUrl = graphApiBaseUrl;
  }

  @Nullable
  public String configure(@Nonnull String graphApiVersion,
                          @Nonnull String accessToken,
                          @Nonnull String pageId,
                          @Nonnull String appSecret,
                          @Nonnull String verifyToken,
                          @Nonnull String callbackUrl) throws IOException {
    // The first error short-circuits the remaining calls, and null is returned only when both
    // subscriptions succeed.
    AppIdResult appIdResult = discoverAppId(graphApiVersion, accessToken);
    if (appIdResult.error() != null) {
      return appIdResult.error();
    }
    // The app access token takes the form id|secret; an App ID "123" with secret "s" gives
    // "123|s".
    String appAccessToken = appIdResult.appId() + "|" + appSecret;
    String error = subscribeAppPageWebhooks(graphApiVersion,
                                             appIdResult.appId(),
                                             appAccessToken,
                                             verifyToken,
                                             callbackUrl);
    if (error == null) {
      error = subscribeFacebookAccount(graphApiVersion, accessToken, pageId);
    }
    return error;
  }

  @Nonnull
  private AppIdResult discoverAppId(@Nonnull String graphApiVersion,
                                    @Nonnull String accessToken) throws IOException {
    // The access token is inspected with itself as the access_token, and a null payload makes this
    // a body-less GET.
    String response = requestForBody("GET",
                                     graphApiVersion,
                                     accessToken,
                                     "debug_token?" + query(Map.of("input_token", accessToken,
                                                                   "access_token", accessToken)),
                                     null);
    Map<?, ?> root = JSON.fromJson(response, Map.class);
    Object data = root == null ? null : root.get("data");
    // Missing or non-map "data", or a missing or blank app_id, yields an error result. A numeric
    // app_id is turned into its string form.
    Object appId = data instanceof Map<?, ?> map ? map.get("app_id") : null;
    if (appId == null || String.valueOf(appId).isBlank()) {
      return new AppIdResult(null, "Facebook GET debug_token did not return an app ID.");
    }
    return new AppIdResult(String.valueOf(appId), null);
  }

  @Nullable
  public String subscribeAppPageWebhooks(@Nonnull String graphApiVersion,
                                         @Nonnull String appId,
                                         @Nonnull String appAccessToken,
                                         @Nonnull String verifyToken,
                                         @Nonnull String callbackUrl) throws IOException {
    // The app subscribes to page objects for the messages and message_reactions fields. The empty
    // map is a non-null payload, so a JSON body is still written.
    return request("POST", graphApiVersion, appAccessToken,
                    appId + "/subscriptions?" + query(Map.of("object", "page",
                                                            "callback_url", callbackUrl,
                                                            "verify_token", verifyToken,
                                                            "fields", "messages,message_reactions")),
                    Map.of());
  }

  @Nullable
  public String subscribeFacebookAccount(@Nonnull String graphApiVersion,
                                         @Nonnull String accessToken,
                                         @Nonnull String pageId) throws IOException {
    // Subscribes the page to the app for the same two fields, authenticated with the page's own
    // access token.
    return request("POST", graphApiVersion, accessToken,
                    pageId + "/subscribed_apps?" + query(Map.of("subscribed_fields", "messages,message_reactions")),
                    Map.of());
  }

  @Nullable
  private String request(@Nonnull String method,
                         @Nonnull String graphApiVersion,
                         @Nonnull String accessToken,
                         @Nonnull String path,
                         @Nullable Map<String, ?> payload) throws IOException {
    // HTTP failures already throw inside requestForBody. Here, a successful response can still
    // report an error in its body.
    String responseBody = requestForBody(method, graphApiVersion, accessToken, path, payload);
    return graphError(method, path, responseBody);
  }

  @Nonnull
  private String requestForBody(@Nonnull String method,
                                @Nonnull String graphApiVersion,
                                @Nonnull String accessToken,
                                @Nonnull String path,
                                @Nullable Map<String, ?> payload) throws IOException {
    HttpURLConnection connection = openConnection(graphApiVersion, accessToken, path);
    connection.setRequestMethod(method);
    // A null payload sends no body and no Content-Type header.
    if (payload != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream outputStream = connection.getOutputStream()) {
        outputStream.write(JSON.toJson(payload).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
    }
    try {
      int responseCode = connection.getResponseCode();
      String responseBody = readResponseBody(connection, responseCode);
      // The body is read before the status check, so the thrown message carries Facebook's error
      // text. The connection is disconnected in finally on both paths.
      if (responseCode >= 400) {
        // the query may carry tokens, so it is left out of the logged message
        String error = "Facebook " + method + " " + stripQuery(path) + " failed with HTTP " + responseCode
                       + getResponseBodySuffix(responseBody);
        HelpDeskMessengersServerPlugin.LOGGER.warn(error);
        throw new IOException(error);
      }
      return responseBody;
    } finally {
      connection.disconnect();
    }
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
                      justification = "Graph API base URL is fixed to Facebook in production; tests use local base URLs.")
  @Nonnull
  private HttpURLConnection openConnection(@Nonnull String graphApiVersion,
                                           @Nonnull String accessToken,
                                           @Nonnull String path) throws IOException {
    // The URL is base + "/" + version + "/" + path, so base "a/", version "v1" and path "p" give
    // "a/v1/p".
    HttpURLConnection connection = (HttpURLConnection) URI.create(trimTrailingSlash(graphApiBaseUrl) + "/" + graphApiVersion + "/" + path)
                                                          .toURL()
                                                          .openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(10_000);
    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    return connection;
  }

  @Nonnull
  private static String readResponseBody(@Nonnull HttpURLConnection connection, int responseCode) throws IOException {
    // The error stream is used for status 400 or higher. It may be null, in which case the body
    // counts as "".
    InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (inputStream == null) {
      return "";
    }
    try (InputStream stream = inputStream) {
      return IOFunctions.readString(stream, java.nio.charset.StandardCharsets.UTF_8);
    }
  }

  @Nullable
  private static String graphError(@Nonnull String method, @Nonnull String path, @Nonnull String responseBody) {
    try {
      // A body that is not JSON, or that has no "error" key, is treated as success and returns
      // null.
      Map<?, ?> response = JSON.fromJson(responseBody, Map.class);
      Object error = response == null ? null : response.get("error");
      if (error == null) {
        return null;
      }
      // For an error object, its "message" is used, and a missing one prints as "null". Any other
      // error value is used in its string form.
      String message = error instanceof Map<?, ?> map ? String.valueOf(map.get("message")) : String.valueOf(error);
      return "Facebook " + method + " " + path + " failed: " + message;
    } catch (RuntimeException exception) {
      return null;
    }
  }

  @Nonnull
  private static String getResponseBodySuffix(@Nonnull String body) {
    // Blank bodies end the log message with a period; otherwise ": " and the body are appended.
    return body.isBlank() ? "." : ": " + body;
  }

  @Nonnull
  private static String trimTrailingSlash(@Nonnull String value) {
    return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
  }

  @Nonnull
  private static String stripQuery(@Nonnull String path) {
    int index = path.indexOf('?');
    // Everything from the first '?' onward is dropped, so "123/subscriptions?object=page" becomes
    // "123/subscriptions".
    return index < 0 ? path : path.substring(0, index);
  }

  @Nonnull
  private static String query(@Nonnull Map<String, String> parameters) {
    // Entries are joined with '&', and each key and value is URL-encoded as UTF-8, so spaces
    // become '+'. Map.of has unspecified iteration order, so parameter order can vary.
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      if (!query.isEmpty()) {
        query.append('&');
      }
      query.append(java.net.URLEncoder.encode(entry.getKey(), java.nio.charset.StandardCharsets.UTF_8))
           .append('=')
           .append(java.net.URLEncoder.encode(entry.getValue(), java.nio.charset.StandardCharsets.UTF_8));
    }
    return query.toString();
  }

  /**
   * As built in discoverAppId, exactly one of the two fields is non-null.
   */
  private record AppIdResult(@Nullable String appId, @Nullable String error) {
  }
}
