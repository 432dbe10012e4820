/*
 * Supplies the Instagram messenger channel: the account editor popup, validation, the save and
 * display transforms of stored account maps, and webhook setup against the Graph API.
 * prepareAccountForSave derives webhookId from the Instagram account id and encrypts the three
 * secrets, and prepareAccountForDisplay decrypts them again, matching what InstagramAccountStore
 * reads. Saving an enabled account, the validate action and startup all end in
 * configureInstagramAccount, which turns an error text from InstagramWebhookSetupClient into an
 * IllegalStateException. activated registers user and ticket field definitions, and deactivated
 * removes those same instances.
 */
package com.inet.helpdesk.plugins.messengers.provider.instagram;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationIdentity;
import com.inet.helpdesk.plugins.messengers.provider.AbstractMessengerChannelProvider;
import com.inet.helpdesk.plugins.messengers.user.MessengerUserFields;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDStringUserFieldDefinition;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instagram channel provider.
 */
@InternalApi
public class InstagramChannelProvider extends AbstractMessengerChannelProvider {

    /** Channel identifier. */
    public static final String CHANNEL_ID = "instagram";

    /**
     * Key shared by the popup action and its category; the category also uses it as its
     * identifier.
     */
    private static final String ACTION_CHANNEL_ACCOUNT = "messengers.channel.account.action";
    /**
     * Group keys double as message keys for the group titles and as map keys in the row action's
     * property map.
     */
    private static final String GROUP_ACCOUNT = "messengers.channel.account.group.account";
    private static final String GROUP_CONNECTION = "messengers.channel.account.group.connection";

    /**
     * These keys name both the popup fields and the entries in the stored account map, and they
     * are the same strings InstagramAccountStore reads.
     */
    public static final String ACCESS_TOKEN = "instagramAccessToken";
    public static final String INSTAGRAM_ACCOUNT_ID = "instagramAccountId";
    public static final String APP_SECRET = "instagramAppSecret";
    public static final String VERIFY_TOKEN = "instagramVerifyToken";
    /**
     * Used for every Graph API call made by this provider, since no version is taken from the
     * account data.
     */
    private static final String DEFAULT_GRAPH_API_VERSION = "v25.0";
    /**
     * Set by activated and cleared by deactivated, so unregistering removes exactly the instances
     * that were registered.
     */
    private StringUserFieldDefinition registeredUserFieldDef;
    private TicketFieldDefinition registeredTicketFieldDef;


    @Override
    public @Nonnull String getKey() {
        return CHANNEL_ID;
    }

    @Override
    public @Nonnull String getDisplayName() {
        return "Instagram";
    }

    @Override
    public @Nullable URL getIcon() {
        return InstagramChannelProvider.class.getResource(
                "/com/inet/helpdesk/plugins/messengers/images/instagram.svg");
    }

    @Override
    public @Nonnull UserField<String> getUserIdentityField() {
        return MessengerUserFields.INSTAGRAM_USER_ID;
    }

    @Override
    public @Nullable String getExternalUserId(@Nonnull ConversationIdentity identity) {
        // The conversation id itself serves as the external user id for this channel.
        return identity.conversationId();
    }

    @Override
    public @Nonnull ConfigRowAction getAddAccountRowAction(@Nonnull ConfigStructureSettings settings) {
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();

        // The webhook URL is computed once and handed to the common account properties.
        String webhookUrl = createWebhookUrl(settings);

        ArrayList<ConfigProperty> accountProperties = createCommonProperties(settings, CHANNEL_ID, webhookUrl);
        // The webhook id is not entered by the user, because prepareAccountForSave derives it from
        // the Instagram account id.
        removeWebhookIdProperty(accountProperties);
        properties.put(GROUP_ACCOUNT, accountProperties);
        // Connection fields go into a separate group whose popup group carries the validate action
        // built in createPopupPropertyGroups.
        properties.put(GROUP_CONNECTION, createInstagramConnectionProperties(settings));

        ConfigAction action = new ConfigAction(
                ACTION_CHANNEL_ACCOUNT,
                MSG.getMsg("messengers.channel.instagram"));
        ConfigCondition condition = new ConfigCondition(
                ConfigCondition.Operation.Equals,
                "channel", CHANNEL_ID);
        ConfigCategory category = new ConfigCategory(
                0,
                ACTION_CHANNEL_ACCOUNT,
                MSG.getMsg("messengers.channel.instagram"),
                "communication.messengers.instagram-setup");
        ArrayList<ConfigPropertyGroup> propertyGroups = createPopupPropertyGroups(settings);
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        ConfigRowAction rowAction = new ConfigRowAction(
                action, condition, category, propertyGroups, properties, conditions);
        // Each time this action runs it adds only one account entry.
        rowAction.setAddMultipleEntriesAllowed(false);
        return rowAction;
    }

    private static void removeWebhookIdProperty(@Nonnull ArrayList<ConfigProperty> accountProperties) {
        // Iterates backwards so removing an element does not shift the indices still to be
        // visited; every property keyed "webhookId" is removed, not just the first.
        for (int i = accountProperties.size() - 1; i >= 0; i--) {
            if ("webhookId".equals(accountProperties.get(i).getKey())) {
                accountProperties.remove(i);
            }
        }
    }

    private @Nonnull String createWebhookUrl(@Nonnull ConfigStructureSettings settings) {
        String path = "/hooks/messenger/instagram";
        String serverUrl = settings.getValue(ConfigKey.SERVER_URL);
        if (serverUrl == null || serverUrl.isBlank()) {
            // Without a configured server URL, the bare relative path is returned.
            return path;
        }
        // A trailing slash is dropped before appending, so a server URL ending in "/" and one
        // without it give the same result with a single slash before "hooks".
        return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) + path : serverUrl + path;
    }

    @Override
    public void validate(@Nonnull Map<String, String> account,
            @Nonnull List<ConfigValidationMsg> messages,
            @Nonnull ConfigStructureSettings settings) {
        // Values currently in the editor settings override the account map, but only when present;
        // a null setting keeps the stored value.
        putIfPresent(account, ACCESS_TOKEN, settings.getValue(ACCESS_TOKEN));
        putIfPresent(account, INSTAGRAM_ACCOUNT_ID, settings.getValue(INSTAGRAM_ACCOUNT_ID));
        putIfPresent(account, APP_SECRET, settings.getValue(APP_SECRET));
        putIfPresent(account, VERIFY_TOKEN, settings.getValue(VERIFY_TOKEN));
        // The validator is given its own copy seeded with the existing messages; the copy is
        // written back below, so the caller's list ends up with the old messages followed by any
        // new ones.
        ArrayList<ConfigValidationMsg> arrayMessages = new ArrayList<>(messages);

        ConfigValidator validator = new ConfigValidator(arrayMessages, settings);

        // Required-field checks apply only to enabled accounts, so a disabled account can be saved
        // with empty credentials.
        if (Boolean.parseBoolean(account.get("enabled"))) {
            validator.checkNotEmpty(ACCESS_TOKEN);
            validator.checkNotEmpty(INSTAGRAM_ACCOUNT_ID);
            validator.checkNotEmpty(APP_SECRET);
            validator.checkNotEmpty(VERIFY_TOKEN);
        }
        messages.clear();
        messages.addAll(arrayMessages);
    }

    @Override
    public void action(@Nonnull String actionKey,
            @Nonnull List<ConfigValidationMsg> messages,
            @Nonnull ConfigStructureSettings settings) {
        // Only the validate action key wired into the connection group is handled; other keys are
        // ignored.
        if ("messengers.channel.validate".equals(actionKey)) {
            executeInstagramValidation(messages, settings);
        }
    }

    @Override
    protected boolean configureEnabledAccountOnSave(@Nonnull HashMap<String, String> account,
            @Nonnull ConfigStructureSettings settings) {
        ArrayList<ConfigValidationMsg> validationMessages = new ArrayList<>();
        // A null setup means a required field was missing; the first collected message becomes the
        // exception text, and a generic text is used when there is none.
        InstagramSetup setup = createInstagramSetup(account, validationMessages);
        if (setup == null) {
            throw new IllegalStateException(validationMessages.isEmpty()
                    ? "Instagram connection invalid." : validationMessages.get(0).getMsg());
        }
        try {
            // The Graph API setup runs against the entered token and account id before the save
            // succeeds; an IOException is wrapped with a user-friendly error text.
            configureInstagramAccount(setup.graphApiVersion(), setup.accessToken(), setup.instagramAccountId());
            return true;
        } catch (IOException exception) {
            throw new IllegalStateException(MSG.getMsg(
                    "messengers.channel.validate.error",
                    StringFunctions.getUserFriendlyErrorMessage(exception)), exception);
        }
    }

    @Override
    public void configureEnabledAccountsOnStartup() {
        List<InstagramAccount> enabledAccounts = createInstagramAccountStore().findEnabledAccounts();
        // The provider is marked active only when at least one complete enabled account exists,
        // which is what triggers activated or deactivated.
        setActive(!enabledAccounts.isEmpty());
        for (InstagramAccount account : enabledAccounts) {
            // Each account gets its own labelled startup task, so the label names the account id
            // in any startup message.
            runStartupConfiguration("Instagram[" + account.instagramAccountId() + "]", () ->
                    configureInstagramAccount(account.graphApiVersion(), account.accessToken(), account.instagramAccountId()));
        }
    }

    @Override
    protected void activated() {
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        registeredUserFieldDef = new HDStringUserFieldDefinition(
                "user.masterdata", 230,
                MessengerUserFields.INSTAGRAM_USER_ID);
        // The ticket field wraps the user field definition so the Instagram user id of the ticket
        // owner can be shown on tickets; the anonymous subclass exists only to instantiate the
        // abstract base.
        registeredTicketFieldDef = new AbstractTicketFieldDefinitionForTicketOwner((UserFieldDefinition) registeredUserFieldDef, 490, false) {
        };
        dem.register(FieldDefinition.class, registeredUserFieldDef);
        dem.register(TicketFieldDefinition.class, registeredTicketFieldDef);
    }

    @Override
    protected void deactivated() {
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        dem.unregister(FieldDefinition.class, registeredUserFieldDef);
        dem.unregister(TicketFieldDefinition.class, registeredTicketFieldDef);
        registeredUserFieldDef = null;
        registeredTicketFieldDef = null;
    }

    @Override
    public void prepareAccountForSave(@Nonnull HashMap<String, String> account) {
        String instagramAccountId = account.get(INSTAGRAM_ACCOUNT_ID);
        // Same fallback as InstagramAccountStore.accountId: a blank account id stores "instagram",
        // so webhook lookups by id line up with stored entries.
        account.put("webhookId", instagramAccountId == null || instagramAccountId.isBlank() ? CHANNEL_ID : instagramAccountId);
        // Only non-blank secrets are encrypted; blank values are stored as they are.
        encryptIfPresent(account, ACCESS_TOKEN);
        encryptIfPresent(account, APP_SECRET);
        encryptIfPresent(account, VERIFY_TOKEN);
    }

    @Override
    public void prepareAccountForDisplay(@Nonnull HashMap<String, String> account) {
        // Unlike encryption on save, any non-null value is passed to decryption, including a blank
        // one.
        decryptIfPresent(account, ACCESS_TOKEN);
        decryptIfPresent(account, APP_SECRET);
        decryptIfPresent(account, VERIFY_TOKEN);
    }

    /** Creates the account store used for the startup configuration. */
    protected @Nonnull InstagramAccountStore createInstagramAccountStore() {
        // Overriding this method replaces the store consulted by
        // configureEnabledAccountsOnStartup.
        return new InstagramAccountStore();
    }

    /** Creates the Instagram webhook client used for external Graph API calls. */
    protected @Nonnull InstagramWebhookSetupClient createInstagramWebhookSetupClient() {
        return new InstagramWebhookSetupClient();
    }

    /** Configures the webhook for one Instagram account. */
    protected void configureInstagramAccount(@Nonnull String graphApiVersion,
            @Nonnull String accessToken,
            @Nonnull String instagramAccountId) throws IOException {
        // The client reports failure through a returned text rather than an exception; null means
        // the webhook was configured.
        String error = createInstagramWebhookSetupClient().configure(graphApiVersion, accessToken, instagramAccountId);
        if (error != null) {
            throw new IllegalStateException(MSG.getMsg("messengers.channel.validate.error", error));
        }
    }

    private @Nullable InstagramSetup createInstagramSetup(@Nonnull Map<String, String> account,
            @Nonnull ArrayList<ConfigValidationMsg> messages) {
        // Values are trimmed first, so a token made of whitespace counts as missing; the access
        // token is checked before the account id, and only the first missing field is reported.
        String accessToken = trimToEmpty(account.get(ACCESS_TOKEN));
        String instagramAccountId = trimToEmpty(account.get(INSTAGRAM_ACCOUNT_ID));
        if (accessToken.isEmpty()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    MSG.getMsg("messengers.validation.instagramAccessTokenRequired"), ACCESS_TOKEN));
            return null;
        }
        if (instagramAccountId.isEmpty()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    MSG.getMsg("messengers.validation.instagramAccountIdRequired"), INSTAGRAM_ACCOUNT_ID));
            return null;
        }
        return new InstagramSetup(DEFAULT_GRAPH_API_VERSION, accessToken, instagramAccountId);
    }

    private void executeInstagramValidation(@Nonnull List<ConfigValidationMsg> messages,
            @Nonnull ConfigStructureSettings settings) {
        // No empty check precedes the call; the setup client receives the trimmed values as they
        // are, even when empty.
        String accessToken = trimToEmpty(settings.getValue(ACCESS_TOKEN));
        String instagramAccountId = trimToEmpty(settings.getValue(INSTAGRAM_ACCOUNT_ID));
        try {
            configureInstagramAccount(DEFAULT_GRAPH_API_VERSION, accessToken, instagramAccountId);
            // Every result message, success or failure, is attached to the webhookUrl field.
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Valid,
                    MSG.getMsg("messengers.channel.validate.success"), "webhookUrl"));
        } catch (IllegalStateException exception) {
            // Covers the error text returned by the setup client, already wrapped by
            // configureInstagramAccount.
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, exception.getMessage(), "webhookUrl"));
        } catch (IOException exception) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, MSG.getMsg(
                    "messengers.channel.validate.error", StringFunctions.getUserFriendlyErrorMessage(exception)), "webhookUrl"));
        }
    }

    private static void putIfPresent(@Nonnull Map<String, String> account, @Nonnull String key, @Nullable String value) {
        if (value != null) {
            account.put(key, value);
        }
    }

    private static @Nonnull String trimToEmpty(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    private static void encryptIfPresent(@Nonnull HashMap<String, String> account, @Nonnull String key) {
        String value = account.get(key);
        if (value != null && !value.isBlank()) {
            // Stores the encrypted form under the same key, replacing the plain value.
            account.put(key, Encryption.encrypt(value));
        }
    }

    private static void decryptIfPresent(@Nonnull HashMap<String, String> account, @Nonnull String key) {
        String value = account.get(key);
        if (value != null) {
            // Replaces the stored value with its decrypted form under the same key.
            account.put(key, Encryption.decrypt(value));
        }
    }

    private @Nonnull ArrayList<ConfigPropertyGroup> createPopupPropertyGroups(@Nonnull ConfigStructureSettings settings) {
        ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
        // Sort ids place the account group (100) before the connection group (200).
        groups.add(new ConfigPropertyGroup(100, GROUP_ACCOUNT, MSG.getMsg(GROUP_ACCOUNT)));
        ConfigAction action = new ConfigAction(
                "messengers.channel.validate",
                MSG.getMsg("messengers.channel.validate"));
        // The action key here is the one handled by action, so pressing it runs
        // executeInstagramValidation.
        groups.add(new ConfigPropertyGroup(200, GROUP_CONNECTION, MSG.getMsg(GROUP_CONNECTION), action));
        return groups;
    }

    private @Nonnull ArrayList<ConfigProperty> createInstagramConnectionProperties(
            @Nonnull ConfigStructureSettings settings) {
        ArrayList<ConfigProperty> properties = new ArrayList<>();
        // Sort ids run from 200 to 203 in the order the fields are added; the token, secret and
        // verify token use the Password type.
        int sortId = 200;
        properties.add(new ConfigProperty(sortId++, ACCESS_TOKEN, "Password", MSG.getMsg(ACCESS_TOKEN), "", null, null));
        properties.add(new ConfigProperty(sortId++, INSTAGRAM_ACCOUNT_ID, "SimpleText", MSG.getMsg(INSTAGRAM_ACCOUNT_ID), "", null, null));
        properties.add(new ConfigProperty(sortId++, APP_SECRET, "Password", MSG.getMsg(APP_SECRET), "", null, null));
        properties.add(new ConfigProperty(sortId++, VERIFY_TOKEN, "Password", MSG.getMsg(VERIFY_TOKEN), "", null, null));
        return properties;
    }

    /**
     * Carries the trimmed, non-empty credentials from createInstagramSetup to
     * configureInstagramAccount.
     */
    private record InstagramSetup(
            @Nonnull String graphApiVersion,
            @Nonnull String accessToken,
            @Nonnull String instagramAccountId
    ) {}
}
