package com.inet.helpdesk.plugins.messengers.provider.whatsapp;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configured WhatsApp Cloud Webhook account.
 *
 * @param webhookId Stable internal id for the configured Meta app.
 * @param accessToken Decrypted Meta access token.
 * @param phoneNumberId WhatsApp Business phone number id used for sending messages.
 * @param wabaId WhatsApp Business account id.
 * @param appSecret Decrypted Meta app secret used for signature validation.
 * @param verifyToken Decrypted token used by the Meta verification challenge.
 * @param graphApiVersion Graph API version used for API calls.
 * @param ticketResourceId Optional ticket queue resource id for new tickets.
 * @param graphApiBaseUrl Graph API base URL.
 */
public record WhatsAppAccount(@Nonnull String webhookId,
                              @Nonnull String accessToken,
                              @Nonnull String phoneNumberId,
                              @Nonnull String wabaId,
                              @Nonnull String appSecret,
                              @Nonnull String verifyToken,
                              @Nonnull String graphApiVersion,
                              @Nullable String ticketResourceId,
                              @Nonnull String graphApiBaseUrl)
{
  
  /**
   * Creates a configured WhatsApp account with validated identifiers.
   *
   * @param webhookId Stable internal id for the configured Meta app.
   * @param accessToken Decrypted Meta access token.
   * @param phoneNumberId WhatsApp Business phone number id used for sending messages.
   * @param wabaId WhatsApp Business account id.
   * @param appSecret Decrypted Meta app secret used for signature validation.
   * @param verifyToken Decrypted token used by the Meta verification challenge.
   * @param graphApiVersion Graph API version used for API calls.
   * @param ticketResourceId Optional ticket queue resource id for new tickets.
   * @param graphApiBaseUrl Graph API base URL.
   */
  public WhatsAppAccount
  {
    // Identifiers and secrets are required, so every instance can send, sign and verify without
    // further checks; a null or blank value fails construction with IllegalArgumentException.
    if (webhookId == null || webhookId.isBlank())
      throw new IllegalArgumentException("WhatsApp account ID must not be blank.");
    if (accessToken == null || accessToken.isBlank())
      throw new IllegalArgumentException("accessToken must not be blank.");
    if (phoneNumberId == null || phoneNumberId.isBlank())
      throw new IllegalArgumentException("phoneNumberId must not be blank.");
    if (wabaId == null || wabaId.isBlank())
      throw new IllegalArgumentException("wabaId must not be blank.");
    if (appSecret == null || appSecret.isBlank())
      throw new IllegalArgumentException("appSecret must not be blank.");
    if (verifyToken == null || verifyToken.isBlank())
      throw new IllegalArgumentException("verifyToken must not be blank.");
    // Only the API version and base URL fall back to defaults when null or blank; reassigning the
    // parameter sets the stored component. ticketResourceId is kept as given and may be null.
    if (graphApiVersion == null || graphApiVersion.isBlank())
      graphApiVersion = "v25.0";
    if (graphApiBaseUrl == null || graphApiBaseUrl.isBlank())
      graphApiBaseUrl = "https://graph.facebook.com";
  }
}
