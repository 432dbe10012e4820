package com.inet.helpdesk.plugins.messengers.provider.instagram;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolved Instagram account data from the channel account configuration.
 *
 * @param webhookId the webhook id of the account
 * @param accessToken the access token used for Graph API calls
 * @param instagramAccountId the Instagram Graph API user or business account id
 * @param appSecret the app secret
 * @param verifyToken the webhook verify token
 * @param graphApiVersion the Meta Graph API version
 * @param ticketResourceId the ticket resource id
 * @param graphApiBaseUrl the Instagram Graph API base URL
 */
public record InstagramAccount(
        @Nonnull String webhookId,
        @Nonnull String accessToken,
        @Nonnull String instagramAccountId,
        @Nonnull String appSecret,
        @Nonnull String verifyToken,
        @Nonnull String graphApiVersion,
        @Nullable String ticketResourceId,
        @Nonnull String graphApiBaseUrl
) {

    /**
     * @throws IllegalArgumentException when required account data are missing
     */
    public InstagramAccount {
        // webhookId, accessToken, instagramAccountId, appSecret and verifyToken are required and
        // rejected when null or blank. ticketResourceId is not checked and may stay null.
        if (webhookId == null || webhookId.isBlank()) {
            throw new IllegalArgumentException("Instagram account ID must not be blank.");
        }
        if (accessToken == null || accessToken.isBlank()) {
            throw new IllegalArgumentException("accessToken must not be blank.");
        }
        if (instagramAccountId == null || instagramAccountId.isBlank()) {
            throw new IllegalArgumentException("instagramAccountId must not be blank.");
        }
        if (appSecret == null || appSecret.isBlank()) {
            throw new IllegalArgumentException("appSecret must not be blank.");
        }
        if (verifyToken == null || verifyToken.isBlank()) {
            throw new IllegalArgumentException("verifyToken must not be blank.");
        }
        // A null or blank version is replaced by a default instead of being rejected, so callers
        // may pass null here despite the annotation.
        if (graphApiVersion == null || graphApiVersion.isBlank()) {
            graphApiVersion = "v25.0";
        }
        // The base URL falls back to the same way, so only the five required values can make
        // construction fail.
        if (graphApiBaseUrl == null || graphApiBaseUrl.isBlank()) {
            graphApiBaseUrl = "https://graph.instagram.com";
        }
    }
}
