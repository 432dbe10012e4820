package com.inet.helpdesk.plugins.messengers.provider.telegram;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configured Telegram bot account.
 *
 * @param webhookId Stable account identifier.
 * @param botToken Telegram bot token.
 * @param apiBaseUrl Bot API base URL.
 * @param ticketResourceId Optional ticket resource ID.
 */
public record TelegramAccount(@Nonnull String webhookId, @Nonnull String botToken, @Nonnull String apiBaseUrl,
                              @Nullable String ticketResourceId) {

    /**
     * Create a Telegram account, falling back to the default Bot API base URL if none is given.
     */
    public TelegramAccount( @Nonnull String webhookId, @Nonnull String botToken, @Nonnull String apiBaseUrl,
                            @Nullable String ticketResourceId ) {
        if( webhookId == null || webhookId.isBlank() ) {
            throw new IllegalArgumentException( "Telegram account ID must not be blank." );
        }
        if( botToken == null || botToken.isBlank() ) {
            throw new IllegalArgumentException( "botToken must not be blank." );
        }
        if( apiBaseUrl == null || apiBaseUrl.isBlank() ) {
            apiBaseUrl = "https://api.telegram.org";
        }
        this.webhookId = webhookId;
        this.botToken = botToken;
        this.apiBaseUrl = apiBaseUrl;
        this.ticketResourceId = ticketResourceId;
    }

    /**
     * Create a Telegram account with the default Bot API base URL.
     */
    public TelegramAccount( @Nonnull String webhookId, @Nonnull String botToken, @Nullable String ticketResourceId ) {
        this( webhookId, botToken, "https://api.telegram.org", ticketResourceId );
    }

}
