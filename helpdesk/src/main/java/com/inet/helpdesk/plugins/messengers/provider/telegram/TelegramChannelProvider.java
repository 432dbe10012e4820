/*
 * Plugs Telegram into the shared messenger provider. It builds the configuration dialog for a
 * single Telegram account, prepares the account map for saving and display, and registers webhooks
 * through TelegramWebhookSetupClient. On save the bot token is encrypted, and a webhook secret is
 * created once and kept in the account. On startup every enabled account from TelegramAccountStore
 * is configured against the public server URL. While the provider is active it has a user field, a
 * ticket field and a notification dispatcher registered, and on deactivation it removes those same
 * instances.
 */
package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.config.LocalizedKeyListFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationIdentity;
import com.inet.helpdesk.plugins.messengers.provider.AbstractMessengerChannelProvider;
import com.inet.helpdesk.plugins.messengers.user.MessengerUserFields;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDStringUserFieldDefinition;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.NotificationDispatcher;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the Telegram Messenger channel configuration and reuses the shared channel provider behavior.
 */
@InternalApi
public class TelegramChannelProvider extends AbstractMessengerChannelProvider {

    /** Stable Telegram channel identifier used in persisted account configuration. */
    public static final String CHANNEL_ID = "telegram";
    /**
     * Key shared by the dialog action and its category; getAddAccountRowAction uses it for both.
     */
    private static final String ACTION_CHANNEL_ACCOUNT = "messengers.channel.account.action";
    /**
     * Used as the property-map key, the group key and the message key of the single account group,
     * which keeps the properties and the group linked.
     */
    private static final String GROUP_ACCOUNT = "messengers.channel.account.group.account";
    /** Telegram bot token configuration key */
    public static final String BOT_TOKEN = "botToken";
    /** Telegram webhook secret token configuration key, the token is kept encrypted */
    public static final String WEBHOOK_SECRET = "webhookSecret";

    /**
     * Holds the instances registered in activated, so deactivated can unregister exactly these
     * objects; null before activation and after deactivation.
     */
    private StringUserFieldDefinition registeredUserFieldDef;
    private TicketFieldDefinition registeredTicketFieldDef;
    private NotificationDispatcher registeredNotificationDispatcher;

    @Override
    public @Nonnull String getKey() {
        return CHANNEL_ID;
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "Telegram";
    }

    @Override
    public @Nullable URL getIcon() {
        return TelegramChannelProvider.class
                .getResource( "/com/inet/helpdesk/plugins/messengers/images/telegram.svg" );
    }

    @Override
    public @Nonnull UserField<String> getUserIdentityField() {
        return MessengerUserFields.TELEGRAM_USER_ID;
    }

    @Override
    public @Nullable String getExternalUserId( @Nonnull ConversationIdentity conversationIdentity) {
        return conversationIdentity.conversationId();
    }

    @Override
    public @Nonnull ConfigRowAction getAddAccountRowAction(@Nonnull ConfigStructureSettings server ) {
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        properties.put( GROUP_ACCOUNT, createTelegramAccountProperties(server) );

        ConfigAction action = new ConfigAction( ACTION_CHANNEL_ACCOUNT,
                MSG.getMsg( "messengers.channel.telegram" ) );
        // The action applies only to rows whose "channel" value is "telegram", the value the
        // hidden channel property writes.
        ConfigCondition condition = new ConfigCondition( ConfigCondition.Operation.Equals,
                "channel", CHANNEL_ID );
        ConfigCategory category = new ConfigCategory( 0, ACTION_CHANNEL_ACCOUNT,
                MSG.getMsg( "messengers.channel.telegram" ), "communication.messengers.telegram-setup" );

        ArrayList<ConfigPropertyGroup> propertyGroups = createPopupPropertyGroups(server);
        ArrayList<ConfigConditionAction> conditionActions = new ArrayList<>();
        ConfigRowAction rowAction = new ConfigRowAction( action, condition, category,
                propertyGroups, properties, conditionActions );
        // Only one Telegram account entry can be added through this action; prepareAccountForSave
        // also forces its webhookId to "telegram".
        rowAction.setAddMultipleEntriesAllowed( false );
        return rowAction;
    }

    @Override
    public void validate(@Nonnull Map<String, String> account, @Nonnull List<ConfigValidationMsg> messages,
                         @Nonnull ConfigStructureSettings server ) {
        // The token typed in the dialog is copied into the account first, so the checks below see
        // the current form value. A null form value leaves the stored token in place.
        String token = server.getValue( BOT_TOKEN );
        if( token != null ) {
            account.put( BOT_TOKEN, token );
        }

        // The validator writes into a copy that starts with the existing messages. Copying back
        // leaves messages holding the old entries plus any new ones.
        ArrayList<ConfigValidationMsg> tempList = new ArrayList<>( messages );
        ConfigValidator validator = new ConfigValidator( tempList, server );
        // A bot token is required only when the account is enabled, so a disabled account can be
        // saved without one.
        if( Boolean.parseBoolean( account.get( "enabled" ) ) ) {
            validator.checkNotEmpty( BOT_TOKEN );
        }
        messages.clear();
        messages.addAll( tempList );
    }

    @Override
    public void action(@Nonnull String action, @Nonnull List<ConfigValidationMsg> messages,
                       @Nonnull ConfigStructureSettings server ) {
        // Any other action name is ignored.
        if( "messengers.channel.validate".equals( action ) ) {
            executeTelegramValidation( messages, server );
        }
    }

    @Override
    protected boolean configureEnabledAccountOnSave(@Nonnull HashMap<String, String> account,
                                                    @Nonnull ConfigStructureSettings server ) {
        ArrayList<ConfigValidationMsg> validationMessages = new ArrayList<>();
        // A null setup means the token or the server URL is missing. The first validation message
        // then becomes the exception text, or a generic text if there is none.
        TelegramSetup setup = createTelegramSetup( account, server, validationMessages );
        if( setup == null ) {
            throw new IllegalStateException( validationMessages.isEmpty() ? "Telegram connection invalid."
                    : validationMessages.get( 0 ).getMsg() );
        }
        try {
            // computeIfAbsent keeps an existing encrypted secret, so repeated saves do not change
            // the token Telegram checks. Only a missing key gets a new random token, stored
            // encrypted in the account map. The plain value is decrypted just for the Telegram
            // call.
            String webhookSecret = account.computeIfAbsent( WEBHOOK_SECRET,
                    key -> Encryption.encrypt( TelegramWebhookSetupClient.createWebhookSecretToken() ) );
            // The base URL here is always Telegram's default, which matches prepareAccountForSave
            // removing any apiBaseUrl setting.
            configureTelegramAccount( "https://api.telegram.org", setup.botToken(), setup.webhookUrl(),
                    Encryption.decrypt( webhookSecret ) );
            return true;
        } catch( IOException e ) {
            // Network failures become an IllegalStateException carrying the localized error text,
            // with the IOException attached as its cause.
            throw new IllegalStateException( MSG.getMsg( "messengers.channel.validate.error",
                    StringFunctions.getUserFriendlyErrorMessage( e ) ), e );
        }
    }

    @Override
    public void configureEnabledAccountsOnStartup() {
        TelegramAccountStore accountStore = createTelegramAccountStore();
        List<TelegramAccount> accounts = accountStore.findEnabledAccounts();
        // Activation depends only on whether enabled accounts exist. It therefore happens even
        // when webhook registration is skipped below because no server URL is set.
        setActive( !accounts.isEmpty() );
        String serverUrl = trimToEmpty( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SERVER_URL.getKey() ) );
        if( serverUrl.isBlank() ) {
            HelpDeskMessengersServerPlugin.LOGGER.warn( "Telegram startup activation skipped because public server URL is not configured." );
            return;
        }
        // One webhook URL serves every account, since it depends only on the server URL.
        String webhookUrl = createWebhookUrl( serverUrl );
        for( TelegramAccount account : accounts ) {
            // Each account runs in its own startup step labelled with its ID, for example
            // "Telegram[telegram]". getOrCreateWebhookSecret may create and persist a secret here
            // if the account had none.
            runStartupConfiguration( "Telegram[" + account.webhookId() + "]",
                    () -> configureTelegramAccount( account.apiBaseUrl(), account.botToken(), webhookUrl,
                            accountStore.getOrCreateWebhookSecret( account.webhookId() ) ) );
        }
    }

    @Override
    protected void activated() {
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        registeredUserFieldDef = new HDStringUserFieldDefinition( "user.masterdata", 220, MessengerUserFields.TELEGRAM_USER_ID );
        // The ticket field is built from the user field created on the line before, so the two
        // must be created in this order. The empty braces subclass the abstract type.
        registeredTicketFieldDef = new AbstractTicketFieldDefinitionForTicketOwner( registeredUserFieldDef, 480, false ) {
        };
        registeredNotificationDispatcher = new TelegramNotificationDispatcher();
        dem.register( FieldDefinition.class, registeredUserFieldDef );
        dem.register( TicketFieldDefinition.class, registeredTicketFieldDef );
        dem.register( NotificationDispatcher.class, registeredNotificationDispatcher );
    }

    @Override
    protected void deactivated() {
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        // Unregisters the instances kept by activated, then clears the fields so they are no
        // longer held after deactivation.
        dem.unregister( FieldDefinition.class, registeredUserFieldDef );
        dem.unregister( TicketFieldDefinition.class, registeredTicketFieldDef );
        dem.unregister( NotificationDispatcher.class, registeredNotificationDispatcher );
        registeredUserFieldDef = null;
        registeredTicketFieldDef = null;
        registeredNotificationDispatcher = null;
    }

    @Override
    public void prepareAccountForSave(@Nonnull HashMap<String, String> account ) {
        // The webhookId is forced to "telegram" and keys of other settings are removed, including
        // apiBaseUrl. Saved accounts therefore always use the default account ID and the default
        // Bot API URL.
        account.put( "webhookId", CHANNEL_ID );
        account.remove( "defaultLanguage" );
        account.remove( "defaultCountry" );
        account.remove( "ticketCreationMode" );
        account.remove( "defaultQueueId" );
        account.remove( "mediaStoragePolicy" );
        account.remove( "graphApiVersion" );
        account.remove( "businessId" );
        account.remove( "templateName" );
        account.remove( "templateLanguage" );
        account.remove( "botUsername" );
        account.remove( "botUserId" );
        account.remove( "webhookSecretToken" );
        account.remove( "allowedUpdates" );
        account.remove( "maxConnections" );
        account.remove( "dropPendingUpdates" );
        account.remove( "apiBaseUrl" );
        // A blank token is left as it is. A non-blank one is stored encrypted, and
        // prepareAccountForDisplay decrypts it again for the dialog.
        String token = account.get( BOT_TOKEN );
        if( token != null && !token.isBlank() ) {
            account.put( BOT_TOKEN, Encryption.encrypt( token ) );
        }
    }

    @Override
    public void prepareAccountForDisplay(@Nonnull HashMap<String, String> account ) {
        String token = account.get( BOT_TOKEN );
        if( token != null ) {
            account.put( BOT_TOKEN, Encryption.decrypt( token ) );
        }
    }

    @Nonnull
    protected TelegramWebhookSetupClient createTelegramWebhookSetupClient() {
        return new TelegramWebhookSetupClient();
    }

    @Nonnull
    protected TelegramAccountStore createTelegramAccountStore() {
        return new TelegramAccountStore();
    }

    protected void configureTelegramAccount( @Nonnull String apiBaseUrl, @Nonnull String botToken,
                                             @Nonnull String webhookUrl, @Nonnull String webhookSecret ) throws IOException {
        TelegramWebhookSetupClient client = createTelegramWebhookSetupClient();
        // A non-null error text from the client becomes an IllegalStateException, while an
        // IOException is passed on to the caller.
        String errorMessage = client.configure( apiBaseUrl, botToken, webhookUrl, webhookSecret, false );
        if( errorMessage != null ) {
            throw new IllegalStateException( MSG.getMsg( "messengers.channel.validate.error", errorMessage ) );
        }
    }

    private @Nullable TelegramSetup createTelegramSetup( @Nonnull Map<String, String> account,
                                                         @Nonnull ConfigStructureSettings server,
                                                         @Nonnull ArrayList<ConfigValidationMsg> validationMessages ) {
        // The token is checked before the server URL, so at most one message is added; null is
        // returned at the first missing value.
        String botToken = trimToEmpty( account.get( BOT_TOKEN ) );
        String serverUrl = trimToEmpty( server.getValue( ConfigKey.SERVER_URL ) );
        if( botToken.isEmpty() ) {
            validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                    MSG.getMsg( "messengers.validation.telegramBotTokenRequired" ), BOT_TOKEN ) );
            return null;
        }
        if( serverUrl.isEmpty() ) {
            validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                    MSG.getMsg( "messengers.validation.telegramServerUrlRequired" ), ConfigKey.SERVER_URL ) );
            return null;
        }
        return new TelegramSetup( botToken, createWebhookUrl( serverUrl ) );
    }

    /**
     * Validate Telegram webhook configuration without persisting it.
     */
    private void executeTelegramValidation( @Nonnull List<ConfigValidationMsg> messages,
                                            @Nonnull ConfigStructureSettings server ) {
        // Uses the current dialog values rather than a saved account. A fresh random secret is
        // generated for each check and never stored.
        String botToken = server.getValue( BOT_TOKEN );
        String webhookUrl = createWebhookUrl( server );
        try {
            TelegramWebhookSetupClient client = new TelegramWebhookSetupClient();
            String errorMessage = client.configure( botToken, webhookUrl, TelegramWebhookSetupClient.createWebhookSecretToken(), true );
            // Client errors and IOExceptions both become Invalid messages on the webhookUrl field;
            // success adds a Valid message there.
            if( errorMessage != null ) {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, errorMessage, "webhookUrl" ) );
            } else {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                        MSG.getMsg( "messengers.channel.validate.success" ), "webhookUrl" ) );
            }
        } catch( IOException e ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, e.getMessage(), "webhookUrl" ) );
        }
    }

    private @Nonnull String createWebhookUrl( @Nonnull ConfigStructureSettings server ) {
        return createWebhookUrl( trimToEmpty( server.getValue( ConfigKey.SERVER_URL ) ) );
    }

    /**
     * Example: a server URL with a trailing slash loses that slash, so both forms give the server
     * URL followed by "/hooks/messenger/telegram". A blank server URL gives only the relative
     * path.
     */
    private @Nonnull String createWebhookUrl( @Nonnull String serverUrl ) {
        String relativePath = "/hooks/messenger/" + CHANNEL_ID;
        if( serverUrl.isBlank() ) {
            return relativePath;
        }
        return serverUrl.endsWith( "/" ) ? serverUrl.substring( 0, serverUrl.length() - 1 ) + relativePath
                : serverUrl + relativePath;
    }

    @Nonnull
    private static String trimToEmpty( @Nullable String value ) {
        // Null becomes "", so callers can test with isEmpty or isBlank without a null check.
        return value == null ? "" : value.trim();
    }

    private @Nonnull ArrayList<ConfigPropertyGroup> createPopupPropertyGroups(@Nonnull ConfigStructureSettings server ) {
        ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
        // The validate button on the account group triggers the action
        // "messengers.channel.validate", which executeTelegramValidation handles.
        ConfigAction validateAction = new ConfigAction( "messengers.channel.validate", MSG.getMsg( "messengers.channel.validate" ) );
        groups.add( new ConfigPropertyGroup( 100, GROUP_ACCOUNT, MSG.getMsg( GROUP_ACCOUNT ), validateAction ) );
        return groups;
    }

    private @Nonnull ArrayList<ConfigProperty> createTelegramAccountProperties(@Nonnull ConfigStructureSettings server ) {
        ArrayList<ConfigProperty> properties = new ArrayList<>();
        // Sort values rise from 100 in the order of the add calls, so reordering these lines
        // reorders the dialog.
        int sort = 100;
        properties.add( new ConfigProperty( sort++, "channel", "Hidden",
                MSG.getMsg( "channel" ), CHANNEL_ID, null, null ) );
        // Hidden properties fix channel and webhookId to "telegram" and mark new entries as newly
        // created; enabled starts as false.
        properties.add( new ConfigProperty( sort++, "newlyCreated", "Hidden", "", "true", null, null ) );
        properties.add( new ConfigProperty( sort++, "enabled", "Boolean",
                MSG.getMsg( "enabled" ), "false", null, null ) );
        properties.add( new ConfigProperty( sort++, "webhookId", "Hidden",
                MSG.getMsg( "webhookId" ), CHANNEL_ID, null, null ) );
        // A read-only label that shows the webhook URL built from the current server URL.
        properties.add( new ConfigProperty( sort++, "webhookUrl", "Label",
                MSG.getMsg( "webhookUrl" ), createWebhookUrl( server ), null, null ) );
        properties.add( new ConfigProperty( sort++, BOT_TOKEN, "Password",
                MSG.getMsg( BOT_TOKEN ), "", null, null ) );
        properties.add( new SelectConfigProperty( sort++, "ticketResourceId", "SimpleText",
                MSG.getMsg( "ticketResourceId" ), "", null, createResourceOptions() ) );
        return properties;
    }

    private static @Nonnull List<LocalizedKey> createResourceOptions() {
        List<LocalizedKey> options = LocalizedKeyListFactory.getUserGroups( false, HDUsersAndGroups.RESOURCE );
        // A blank first option lets the resource be left unset. Its empty value becomes null when
        // TelegramAccountStore reads the account.
        options.add( 0, new LocalizedKey( "", "" ) );
        return options;
    }

    /**
     * Holds the trimmed bot token and the full webhook URL once both are known to be present.
     */
    private record TelegramSetup(@Nonnull String botToken, @Nonnull String webhookUrl) {}

}
