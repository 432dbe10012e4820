package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.annotations.JsonData;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Telegram Bot API setup client.
 * Registers the webhook together with Telegram menu commands.
 */
public class TelegramWebhookSetupClient {

  private static final SecureRandom RANDOM = new SecureRandom();

  private static final List<String> ALLOWED_UPDATES = List.of("message", "edited_message", "message_reaction");
  private static final int MAX_CONNECTIONS = 40;
  private static final Json JSON = new Json();

  /**
   * Configures the default Telegram Bot API endpoint.
   * @param botToken Bot token from the provider account
   * @param webhookUrl HTTPS webhook URL
   * @param webhookSecretToken secret token that Telegram sends with each webhook request
   * @param cleanup true to delete the webhook and commands after configuration
   * @return Telegram error message or null on success
   * @throws IOException when the API cannot be called
   */
  public @Nullable String configure(@Nonnull String botToken, @Nonnull String webhookUrl,
                                    @Nonnull String webhookSecretToken, boolean cleanup) throws IOException {
    return configure("https://api.telegram.org", botToken, webhookUrl, webhookSecretToken, cleanup);
  }

  /**
   * Configures one Telegram Bot API endpoint.
   * @param apiBaseUrl Telegram Bot API base URL
   * @param botToken Bot token from the provider account
   * @param webhookUrl HTTPS webhook URL
   * @param webhookSecretToken secret token that Telegram sends with each webhook request
   * @param cleanup true to delete the webhook and commands after configuration
   * @return Telegram error message or null on success
   * @throws IOException when the API cannot be called
   */
  public @Nullable String configure(@Nonnull String apiBaseUrl,
                                    @Nonnull String botToken,
                                    @Nonnull String webhookUrl,
                                    @Nonnull String webhookSecretToken,
                                    boolean cleanup) throws IOException {
    String error = setWebhook(apiBaseUrl, botToken, webhookUrl, webhookSecretToken);
    if (error == null) {
      error = setCommands(apiBaseUrl, botToken);
    }
    if (cleanup) {
      String cleanupError = cleanup(apiBaseUrl, botToken);
      return error == null ? cleanupError : error;
    }
    return error;
  }

  /**
   * Deletes both the Telegram webhook and the visible Telegram command menu.
   * @param apiBaseUrl Telegram Bot API base URL
   * @param botToken Bot token from the provider account
   * @return Telegram error message or null on success
   * @throws IOException when the API cannot be called
   */
  public @Nullable String cleanup(@Nonnull String apiBaseUrl, @Nonnull String botToken) throws IOException {
    String webhookError = deleteWebhook(apiBaseUrl, botToken);
    String commandsError = deleteCommands(apiBaseUrl, botToken);
    if (webhookError != null && commandsError != null) {
      return webhookError + " " + commandsError;
    }
    return webhookError != null ? webhookError : commandsError;
  }

  /**
   * Sets only the webhook for one Telegram Bot API base URL.
   * @param apiBaseUrl Telegram Bot API base URL
   * @param botToken Bot token from the provider account
   * @param webhookUrl HTTPS webhook URL
   * @param webhookSecretToken secret token that Telegram sends with each webhook request
   * @return Telegram error message or null on success
   * @throws IOException when the API cannot be called
   */
  public @Nullable String setWebhook(@Nonnull String apiBaseUrl, @Nonnull String botToken, @Nonnull String webhookUrl,
                                     @Nonnull String webhookSecretToken) throws IOException {
    return post(apiBaseUrl, botToken, "setWebhook", Map.of(
        "url", webhookUrl,
        "secret_token", webhookSecretToken,
        "allowed_updates", ALLOWED_UPDATES,
        "max_connections", MAX_CONNECTIONS,
        "drop_pending_updates", true
    ));
  }

  /**
   * Sets only the visible Telegram command menu for one Telegram Bot API base URL.
   * @param apiBaseUrl Telegram Bot API base URL
   * @param botToken Bot token from the provider account
   * @return Telegram error message or null on success
   * @throws IOException when the API cannot be called
   */
  public @Nullable String setCommands(@Nonnull String apiBaseUrl, @Nonnull String botToken) throws IOException {
    return post(apiBaseUrl, botToken, "setMyCommands", Map.of("commands", createCommands()));
  }

  /**
   * Deletes only the webhook for one Telegram Bot API base URL.
   * @param apiBaseUrl Telegram Bot API base URL
   * @param botToken Bot token from the provider account
   * @return Telegram error message or null on success
   * @throws IOException when the API cannot be called
   */
  public @Nullable String deleteWebhook(@Nonnull String apiBaseUrl, @Nonnull String botToken) throws IOException {
    return post(apiBaseUrl, botToken, "deleteWebhook", Map.of("drop_pending_updates", false));
  }

  /**
   * Deletes only the visible Telegram command menu for one Telegram Bot API base URL.
   * @param apiBaseUrl Telegram Bot API base URL
   * @param botToken Bot token from the provider account
   * @return Telegram error message or null on success
   * @throws IOException when the API cannot be called
   */
  public @Nullable String deleteCommands(@Nonnull String apiBaseUrl, @Nonnull String botToken) throws IOException {
    return post(apiBaseUrl, botToken, "deleteMyCommands", Map.of());
  }

  /**
   * Performs one Telegram Bot API POST request and validates the Telegram response envelope.
   * @param apiBaseUrl Telegram Bot API base URL
   * @param botToken Bot token from the provider account
   * @param method Telegram Bot API method
   * @param payload JSON payload
   * @return Telegram error message or null on success
   * @throws IOException when the API cannot be called
   */
  private @Nullable String post(@Nonnull String apiBaseUrl, @Nonnull String botToken,
                                @Nonnull String method, @Nonnull Map<String, ?> payload) throws IOException {
    String requestJson = JSON.toJson(payload);
    HttpURLConnection connection = openConnection(apiBaseUrl, botToken, method);
    try {
      try (OutputStream outputStream = connection.getOutputStream()) {
        outputStream.write(requestJson.getBytes(StandardCharsets.UTF_8));
      }
      int responseCode = connection.getResponseCode();
      String responseBody = readResponseBody(connection, responseCode);
      if (responseCode >= 400) {
        String telegramError = getTelegramErrorOrNull(responseBody);
        String error = telegramError != null
            ? "Telegram " + method + " failed with HTTP " + responseCode + ": " + telegramError
            : "Telegram " + method + " failed with HTTP " + responseCode + getResponseMessageSuffix(connection) + getResponseBodySuffix(responseBody);
        HelpDeskMessengersServerPlugin.LOGGER.warn(error);
        return error;
      }
      String telegramError = getTelegramError(method, responseBody);
      if (telegramError != null) {
        HelpDeskMessengersServerPlugin.LOGGER.warn(telegramError);
      }
      return telegramError;
    } finally {
      connection.disconnect();
    }
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
      justification = "Production uses Telegram's fixed API base URL; tests inject a local URL.")
  private static @Nonnull HttpURLConnection openConnection(@Nonnull String apiBaseUrl,
                                                           @Nonnull String botToken,
                                                           @Nonnull String method) throws IOException {
    URL url = URI.create(trimTrailingSlash(apiBaseUrl) + "/bot" + botToken + "/" + method).toURL();
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    return connection;
  }

  /**
   * Creates a random webhook secret token of the characters that Telegram allows in it.
   * @return the new secret token
   */
  public static @Nonnull String createWebhookSecretToken() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static @Nonnull List<Map<String, String>> createCommands() {
    List<Map<String, String>> commands = new ArrayList<>();
    commands.add(Map.of("command", "finish", "description", "Close the current HelpDesk ticket"));
    commands.add(Map.of("command", "support", "description", "Request a human supporter"));
    return commands;
  }

  private static @Nonnull String readResponseBody(@Nonnull HttpURLConnection connection, int responseCode)
      throws IOException {
    InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (inputStream == null) {
      return "";
    }
    try (InputStream stream = inputStream) {
      return IOFunctions.readString(stream, StandardCharsets.UTF_8);
    }
  }

  private static @Nullable String getTelegramError(@Nonnull String method, @Nonnull String responseBody) {
    if (responseBody.isBlank()) {
      return "Telegram " + method + " returned an empty response.";
    }
    TelegramApiResponse response;
    try {
      response = JSON.fromJson(responseBody, TelegramApiResponse.class);
    } catch (RuntimeException exception) {
      return "Could not parse Telegram " + method + " response.";
    }
    if (response.ok) {
      return null;
    }
    return response.description != null && !response.description.isBlank() ? response.description : "Telegram " + method + " returned ok=false.";
  }

  private static @Nullable String getTelegramErrorOrNull(@Nonnull String responseBody) {
    if (responseBody.isBlank()) {
      return null;
    }
    try {
      TelegramApiResponse response = JSON.fromJson(responseBody, TelegramApiResponse.class);
      if (response.ok) {
        return null;
      }
      return response.description != null && !response.description.isBlank() ? response.description : "Telegram API returned ok=false.";
    } catch (RuntimeException exception) {
      return null;
    }
  }

  private static @Nonnull String trimTrailingSlash(@Nonnull String value) {
    return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
  }

  private static @Nonnull String getResponseMessageSuffix(@Nonnull HttpURLConnection connection) {
    try {
      String responseMessage = connection.getResponseMessage();
      return responseMessage == null || responseMessage.isBlank() ? "." : " (" + responseMessage + ").";
    } catch (IOException exception) {
      return ".";
    }
  }

  private static @Nonnull String getResponseBodySuffix(@Nonnull String responseBody) {
    return responseBody.isBlank() ? "" : " Response: " + responseBody;
  }

  @JsonData
  private static final class TelegramApiResponse {
    private boolean ok;
    private boolean result;
    private int error_code;
    private String description;
  }
}
