/*
 * Reads the shared messenger account list from the CHANNEL_ACCOUNTS configuration value as JSON
 * and keeps only entries whose "channel" is "telegram". Those entries become TelegramAccount
 * records with decrypted bot tokens. Every lookup re-reads the current configuration, so a change
 * is seen on the next call. Accounts are identified by their webhookId, which falls back to the
 * channel ID when blank. Incoming webhooks can also be matched by their secret token.
 * getOrCreateWebhookSecret is the only method that writes: it stores a new encrypted secret back
 * into the same list when one is missing.
 */
package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.structure.MessengersConfigKeys;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.Encryption;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads Telegram bot accounts from the messenger configuration, where each keeps its webhook secret token.
 */
public class TelegramAccountStore {

    public static final String CHANNEL_ID = TelegramChannelProvider.CHANNEL_ID;

    private static final Json JSON = new Json();
    /**
     * Identifier given to any account entry whose webhookId is missing or blank; it equals the
     * channel ID "telegram".
     */
    private static final String DEFAULT_ACCOUNT_ID = CHANNEL_ID;

    /**
     * Find all enabled Telegram accounts.
     */
    public @Nonnull List<TelegramAccount> findEnabledAccounts() {
        List<TelegramAccount> result = new ArrayList<>();
        for( HashMap<String, String> account : readAccounts( ConfigurationManager.getInstance().getCurrent().get(
                MessengersConfigKeys.CHANNEL_ACCOUNTS ) ) ) {
            // Entries of other channels share this list. "enabled" must be the string "true" (case
            // ignored), since parseBoolean returns false for null or any other text. Accounts
            // without a usable bot token are dropped by createAccount instead of failing the whole
            // list.
            if( CHANNEL_ID.equals( account.get( "channel" ) ) && Boolean.parseBoolean( account.get( "enabled" ) ) ) {
                createAccount( account ).ifPresent( result::add );
            }
        }
        return result;
    }

    /**
     * Find an enabled Telegram account by its webhook path account ID.
     */
    public @Nonnull Optional<TelegramAccount> findByWebhookId( @Nonnull String webhookId ) {
        for( HashMap<String, String> account : readAccounts( ConfigurationManager.getInstance().getCurrent().get(
                MessengersConfigKeys.CHANNEL_ACCOUNTS ) ) ) {
            // The first matching entry decides the result: if it has no bot token the result is
            // empty, even when a later entry would also match.
            if( CHANNEL_ID.equals( account.get( "channel" ) ) && Boolean.parseBoolean( account.get( "enabled" ) )
                    && webhookId.equals( accountId( account ) ) ) {
                return createAccount( account );
            }
        }
        return Optional.empty();
    }

    /**
     * Find the enabled Telegram account whose webhook secret token matches Telegram's.
     */
    public @Nonnull Optional<TelegramAccount> findByWebhookSecret( @Nullable String webhookSecret ) {
        // A blank header value returns empty at once, so it can never match an account.
        if( webhookSecret == null || webhookSecret.isBlank() ) {
            return Optional.empty();
        }
        for( HashMap<String, String> account : readAccounts( ConfigurationManager.getInstance().getCurrent().get(
                MessengersConfigKeys.CHANNEL_ACCOUNTS ) ) ) {
            // Entries with no stored secret decrypt to null and never match. MessageDigest.isEqual
            // compares the UTF-8 bytes without stopping at the first differing byte.
            String secret = decrypt( account.get( TelegramChannelProvider.WEBHOOK_SECRET ) );
            if( CHANNEL_ID.equals( account.get( "channel" ) ) && Boolean.parseBoolean( account.get( "enabled" ) )
                    && secret != null && MessageDigest.isEqual( secret.getBytes( StandardCharsets.UTF_8 ),
                            webhookSecret.getBytes( StandardCharsets.UTF_8 ) ) ) {
                return createAccount( account );
            }
        }
        return Optional.empty();
    }

    /**
     * Find the webhook secret token of a Telegram account, creating and storing a random one if the account has none.
     */
    public @Nonnull String getOrCreateWebhookSecret( @Nonnull String webhookId ) {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        ArrayList<HashMap<String, String>> accounts = readAccounts( configuration.get( MessengersConfigKeys.CHANNEL_ACCOUNTS ) );
        for( HashMap<String, String> account : accounts ) {
            // Unlike the finders, this lookup does not require the account to be enabled.
            if( CHANNEL_ID.equals( account.get( "channel" ) ) && webhookId.equals( accountId( account ) ) ) {
                String secret = decrypt( account.get( TelegramChannelProvider.WEBHOOK_SECRET ) );
                // A missing or blank stored value counts as no secret. A new random token is then
                // encrypted into the entry and the whole list is written back, so later calls and
                // findByWebhookSecret see the same token.
                if( secret == null ) {
                    secret = TelegramWebhookSetupClient.createWebhookSecretToken();
                    account.put( TelegramChannelProvider.WEBHOOK_SECRET, Encryption.encrypt( secret ) );
                    configuration.put( MessengersConfigKeys.CHANNEL_ACCOUNTS, JSON.toJson( accounts ) );
                }
                return secret;
            }
        }
        // Reached only when no Telegram entry has this ID.
        throw new IllegalStateException( "Telegram account '" + webhookId + "' is not configured." );
    }

    /**
     * Read the messenger account list from persisted configuration.
     */
    static @Nonnull ArrayList<HashMap<String, String>> readAccounts( @Nullable String value ) {
        // Any parse failure is logged and treated as an empty list, so callers see no accounts
        // instead of an exception.
        try {
            return JSON.fromJson( value, new JsonParameterizedType( ArrayList.class, new Type[] { HashMap.class } ), new HashMap<>() );
        } catch( Exception e ) {
            HelpDeskMessengersServerPlugin.LOGGER.error( "Could not parse messenger account configuration.", e );
            return new ArrayList<>();
        }
    }

    /**
     * Create a Telegram account if it has all required settings.
     */
    private static @Nonnull Optional<TelegramAccount> createAccount( @Nonnull Map<String, String> account ) {
        // The stored token is encrypted. A blank or missing token yields an empty result and a
        // warning that names the account ID.
        String botToken = decrypt( account.get( "botToken" ) );
        if( botToken == null || botToken.isBlank() ) {
            HelpDeskMessengersServerPlugin.LOGGER
                    .warn( "Telegram bot token is missing for account '" + accountId( account ) + "'." );
            return Optional.empty();
        }

        // the setting "apiBaseUrl" points the bot at another server, without it the account uses Telegram's
        return Optional.of( new TelegramAccount( accountId( account ), botToken, account.get( "apiBaseUrl" ),
                blankToNull( account.get( "ticketResourceId" ) ) ) );
    }

    /**
     * Example: an entry with webhookId "" or with no webhookId key gets the ID "telegram".
     */
    private static @Nonnull String accountId( @Nonnull Map<String, String> account ) {
        String id = account.get( "webhookId" );
        return id == null || id.isBlank() ? DEFAULT_ACCOUNT_ID : id;
    }

    /**
     * Blank counts as absent, so Encryption.decrypt is only called on non-blank values.
     */
    private static @Nullable String decrypt( @Nullable String value ) {
        return value == null || value.isBlank() ? null : Encryption.decrypt( value );
    }

    /**
     * Turns the empty choice of the resource select into null.
     */
    private static @Nullable String blankToNull( @Nullable String value ) {
        return value == null || value.isBlank() ? null : value;
    }

}
