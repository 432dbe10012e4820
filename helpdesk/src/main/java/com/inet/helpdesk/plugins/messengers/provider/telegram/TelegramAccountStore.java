package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.structure.MessengersConfigKeys;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.Encryption;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads Telegram bot accounts from the messenger configuration.
 */
public class TelegramAccountStore {

    public static final String CHANNEL_ID = TelegramChannelProvider.CHANNEL_ID;

    private static final Json JSON = new Json();
    private static final String DEFAULT_ACCOUNT_ID = CHANNEL_ID;

    /**
     * Find all enabled Telegram accounts.
     */
    public @Nonnull List<TelegramAccount> findEnabledAccounts() {
        List<TelegramAccount> result = new ArrayList<>();
        for( HashMap<String, String> account : readAccounts( ConfigurationManager.getInstance().getCurrent().get(
                MessengersConfigKeys.CHANNEL_ACCOUNTS ) ) ) {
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
            if( CHANNEL_ID.equals( account.get( "channel" ) ) && Boolean.parseBoolean( account.get( "enabled" ) )
                    && webhookId.equals( accountId( account ) ) ) {
                return createAccount( account );
            }
        }
        return Optional.empty();
    }

    /**
     * Find the first enabled Telegram account if Telegram's webhook secret token matches.
     */
    public @Nonnull Optional<TelegramAccount> findByWebhookSecret( @Nullable String webhookSecret ) {
        if( !"inet-helpdesk-telegram-webhook".equals( webhookSecret ) ) {
            return Optional.empty();
        }
        for( HashMap<String, String> account : readAccounts( ConfigurationManager.getInstance().getCurrent().get(
                MessengersConfigKeys.CHANNEL_ACCOUNTS ) ) ) {
            if( CHANNEL_ID.equals( account.get( "channel" ) ) && Boolean.parseBoolean( account.get( "enabled" ) ) ) {
                return createAccount( account );
            }
        }
        return Optional.empty();
    }

    /**
     * Read the messenger account list from persisted configuration.
     */
    static @Nonnull ArrayList<HashMap<String, String>> readAccounts( @Nullable String value ) {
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

    private static @Nonnull String accountId( @Nonnull Map<String, String> account ) {
        String id = account.get( "webhookId" );
        return id == null || id.isBlank() ? DEFAULT_ACCOUNT_ID : id;
    }

    private static @Nullable String decrypt( @Nullable String value ) {
        return value == null || value.isBlank() ? null : Encryption.decrypt( value );
    }

    private static @Nullable String blankToNull( @Nullable String value ) {
        return value == null || value.isBlank() ? null : value;
    }

}
