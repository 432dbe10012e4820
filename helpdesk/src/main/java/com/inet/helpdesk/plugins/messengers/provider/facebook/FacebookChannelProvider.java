/*
 * Connects Facebook Messenger as a helpdesk channel: it builds the admin dialog for adding a
 * Facebook account, checks the entered values and registers the page webhook through a setup
 * client. The webhook is registered on save, at startup and when the dialog's validate action
 * runs. Settings values feed createFacebookSetup or executeFacebookValidation, which pass trimmed
 * values to configureFacebookAccount. The three secrets are encrypted in prepareAccountForSave and
 * decrypted in prepareAccountForDisplay. activated registers field definitions for the Facebook
 * user id and keeps them in two fields, so deactivated can unregister those same instances.
 */
package com.inet.helpdesk.plugins.messengers.provider.facebook;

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
 * Facebook messenger channel provider with the account configuration.
 */
@InternalApi
public class FacebookChannelProvider extends AbstractMessengerChannelProvider {

  /**
   * Channel key returned by getKey; also used in the row action condition, in the webhook path
   * "/hooks/messenger/facebook" and as the fallback webhookId.
   */
  public static final String CHANNEL_ID = "facebook";

  private static final String ACTION_CHANNEL_ACCOUNT = "messengers.channel.account.action";
  private static final String GROUP_ACCOUNT = "messengers.channel.account.group.account";
  private static final String GROUP_CONNECTION = "messengers.channel.account.group.connection";

  public static final String ACCESS_TOKEN = "facebookAccessToken";
  public static final String PAGE_ID = "facebookPageId";
  public static final String APP_SECRET = "facebookAppSecret";
  public static final String VERIFY_TOKEN = "facebookVerifyToken";

  /**
   * Version used for every setup started from the dialog or on save; startup instead uses the
   * version stored with each account.
   */
  private static final String DEFAULT_GRAPH_API_VERSION = "v25.0";
  /**
   * Kept so that deactivated removes exactly the instances registered in activated; null while
   * inactive.
   */
  private StringUserFieldDefinition registeredUserFieldDef;
  private TicketFieldDefinition registeredTicketFieldDef;

  @Override
  public @Nonnull String getKey() {
    return CHANNEL_ID;
  }

  @Override
  public @Nonnull String getDisplayName() {
    return "Facebook Messenger";
  }

  @Override
  public @Nullable URL getIcon() {
    return FacebookChannelProvider.class.getResource("/com/inet/helpdesk/plugins/messengers/images/facebook.svg");
  }

  @Override
  public @Nonnull UserField<String> getUserIdentityField() {
    return MessengerUserFields.FACEBOOK_USER_ID;
  }

  @Override
  public @Nullable String getExternalUserId(@Nonnull ConversationIdentity identity) {
    // The conversation id itself serves as the external Facebook user id.
    return identity.conversationId();
  }

  @Override
  public @Nonnull ConfigRowAction getAddAccountRowAction(@Nonnull ConfigStructureSettings settings) {
    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();

    String webhookUrl = createWebhookUrl(settings);
    ArrayList<ConfigProperty> accountProperties = createCommonProperties(settings, CHANNEL_ID, webhookUrl);
    // The webhook id is not typed in by the user; prepareAccountForSave derives it from the page
    // id.
    removeWebhookIdProperty(accountProperties);
    properties.put(GROUP_ACCOUNT, accountProperties);
    properties.put(GROUP_CONNECTION, createFacebookConnectionProperties(settings));

    ConfigAction action = new ConfigAction(ACTION_CHANNEL_ACCOUNT, MSG.getMsg("messengers.channel.facebook"));
    ConfigCondition condition = new ConfigCondition(ConfigCondition.Operation.Equals, new Object[]{"channel", CHANNEL_ID});
    ConfigCategory category = new ConfigCategory(0, ACTION_CHANNEL_ACCOUNT, MSG.getMsg("messengers.channel.facebook"), "communication.messengers.facebook-setup");
    ArrayList<ConfigPropertyGroup> propertyGroups = createPopupPropertyGroups(settings);
    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
    ConfigRowAction rowAction = new ConfigRowAction(action, condition, category, propertyGroups, properties, conditions);
    // Disallows adding several entries through this action.
    rowAction.setAddMultipleEntriesAllowed(false);
    return rowAction;
  }

  private static void removeWebhookIdProperty(@Nonnull ArrayList<ConfigProperty> accountProperties) {
    // Walks backwards so removing an index does not shift elements not yet visited; every matching
    // entry is removed, duplicates included.
    for (int i = accountProperties.size() - 1; i >= 0; i--) {
      if ("webhookId".equals(accountProperties.get(i).getKey())) {
        accountProperties.remove(i);
      }
    }
  }

  private @Nonnull String createWebhookUrl(@Nonnull ConfigStructureSettings settings) {
    String path = "/hooks/messenger/" + CHANNEL_ID;
    String serverUrl = settings.getValue(ConfigKey.SERVER_URL);
    if (serverUrl == null || serverUrl.isBlank()) {
      return path;
    }
    if (serverUrl.endsWith("/")) {
      return serverUrl.substring(0, serverUrl.length() - 1) + path;
    }
    return serverUrl + path;
  }

  @Override
  public void validate(@Nonnull Map<String, String> account, @Nonnull List<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
    // Dialog values overwrite the account entries; a null setting leaves the existing account
    // value untouched.
    putIfPresent(account, ACCESS_TOKEN, settings.getValue(ACCESS_TOKEN));
    putIfPresent(account, PAGE_ID, settings.getValue(PAGE_ID));
    putIfPresent(account, APP_SECRET, settings.getValue(APP_SECRET));
    putIfPresent(account, VERIFY_TOKEN, settings.getValue(VERIFY_TOKEN));

    // The validator works on an ArrayList, so the messages are copied in and the list is then
    // replaced with the validator's result, including anything it added.
    ArrayList<ConfigValidationMsg> arrayMessages = new ArrayList<>(messages);
    ConfigValidator validator = new ConfigValidator(arrayMessages, settings);
    // Required fields are enforced only for enabled accounts; a missing "enabled" entry, or any
    // value other than "true" ignoring case, skips the checks.
    if (Boolean.parseBoolean(account.get("enabled"))) {
      validator.checkNotEmpty(ACCESS_TOKEN);
      validator.checkNotEmpty(PAGE_ID);
      validator.checkNotEmpty(APP_SECRET);
      validator.checkNotEmpty(VERIFY_TOKEN);
    }
    messages.clear();
    messages.addAll(arrayMessages);
  }

  @Override
  public void action(@Nonnull String actionKey, @Nonnull List<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
    // Only the validate button of the connection group is handled; other action keys are ignored.
    if ("messengers.channel.validate".equals(actionKey)) {
      executeFacebookValidation(messages, settings);
    }
  }

  @Override
  protected boolean configureEnabledAccountOnSave(@Nonnull HashMap<String, String> account, @Nonnull ConfigStructureSettings settings) {
    // createFacebookSetup stops at the first missing field and returns null with one message,
    // which becomes the exception text.
    ArrayList<ConfigValidationMsg> validationMessages = new ArrayList<>();
    FacebookSetup setup = createFacebookSetup(account, validationMessages);
    if (setup == null) {
      throw new IllegalStateException(validationMessages.isEmpty() ? "Facebook connection invalid." : validationMessages.get(0).getMsg());
    }
    try {
      // Returns true only after the setup client succeeds. An IllegalStateException thrown inside
      // propagates unchanged, while an IOException is wrapped with a user-friendly message.
      configureFacebookAccount(setup.graphApiVersion(), setup.accessToken(), setup.pageId(), setup.appSecret(), setup.verifyToken(), setup.webhookUrl());
      return true;
    } catch (IOException exception) {
      throw new IllegalStateException(MSG.getMsg("messengers.channel.validate.error", StringFunctions.getUserFriendlyErrorMessage(exception)), exception);
    }
  }

  @Override
  public void configureEnabledAccountsOnStartup() {
    List<FacebookAccount> enabledAccounts = createFacebookAccountStore().findEnabledAccounts();
    // The provider is marked active only when at least one enabled account exists.
    setActive(!enabledAccounts.isEmpty());
    // The webhook URL is computed once from the global server URL and shared by all accounts.
    String webhookUrl = createWebhookUrl(ConfigurationManager.getInstance().getCurrent().get(ConfigKey.SERVER_URL));
    for (FacebookAccount account : enabledAccounts) {
      // Each account is configured through runStartupConfiguration, labelled with its page id, for
      // example "Facebook[12345]".
      runStartupConfiguration("Facebook[" + account.pageId() + "]",
              () -> configureFacebookAccount(account.graphApiVersion(), account.accessToken(), account.pageId(), account.appSecret(), account.verifyToken(), webhookUrl));
    }
  }

  @Override
  protected void activated() {
    DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
    // Creates new definitions for the Facebook user id: a user field, and a ticket field built
    // from it. The empty braces make an anonymous subclass.
    registeredUserFieldDef = new HDStringUserFieldDefinition("user.masterdata", 230, MessengerUserFields.FACEBOOK_USER_ID);
    registeredTicketFieldDef = new AbstractTicketFieldDefinitionForTicketOwner((UserFieldDefinition) registeredUserFieldDef, 490, false) {
    };
    dem.register(FieldDefinition.class, registeredUserFieldDef);
    dem.register(TicketFieldDefinition.class, registeredTicketFieldDef);
  }

  @Override
  protected void deactivated() {
    DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
    // Unregisters the instances stored by activated, then clears the fields so a later activation
    // starts fresh.
    dem.unregister(FieldDefinition.class, registeredUserFieldDef);
    dem.unregister(TicketFieldDefinition.class, registeredTicketFieldDef);
    registeredUserFieldDef = null;
    registeredTicketFieldDef = null;
  }

  @Override
  public void prepareAccountForSave(@Nonnull HashMap<String, String> account) {
    String pageId = account.get(PAGE_ID);
    // The webhookId is the page id, for example "12345", or "facebook" when the page id is missing
    // or blank.
    account.put("webhookId", pageId == null || pageId.isBlank() ? CHANNEL_ID : pageId);
    // Blank or missing secrets are left as they are, not encrypted.
    encryptIfPresent(account, ACCESS_TOKEN);
    encryptIfPresent(account, APP_SECRET);
    encryptIfPresent(account, VERIFY_TOKEN);
  }

  @Override
  public void prepareAccountForDisplay(@Nonnull HashMap<String, String> account) {
    // Reverses the encryption from prepareAccountForSave so the dialog shows plain values.
    decryptIfPresent(account, ACCESS_TOKEN);
    decryptIfPresent(account, APP_SECRET);
    decryptIfPresent(account, VERIFY_TOKEN);
  }

  /**
   * Overridable factory, so subclasses can supply another store or setup client.
   */
  protected @Nonnull FacebookAccountStore createFacebookAccountStore() {
    return new FacebookAccountStore();
  }

  protected @Nonnull FacebookWebhookSetupClient createFacebookWebhookSetupClient() {
    return new FacebookWebhookSetupClient();
  }

  /**
   * The setup client returns null on success or an error text; an error text becomes an
   * IllegalStateException. IOException goes to the caller, which wraps or reports it.
   */
  protected void configureFacebookAccount(@Nonnull String graphApiVersion, @Nonnull String accessToken, @Nonnull String pageId, @Nonnull String appSecret, @Nonnull String verifyToken, @Nonnull String webhookUrl) throws IOException {
    String error = createFacebookWebhookSetupClient().configure(graphApiVersion, accessToken, pageId, appSecret, verifyToken, webhookUrl);
    if (error != null) {
      throw new IllegalStateException(MSG.getMsg("messengers.channel.validate.error", error));
    }
  }

  /**
   * Trims all inputs and checks, in order, access token, page id, app secret and verify token. The
   * first empty one adds a single Invalid message bound to that field and returns null.
   */
  private @Nullable FacebookSetup createFacebookSetup(@Nonnull Map<String, String> account, @Nonnull ArrayList<ConfigValidationMsg> messages) {
    String accessToken = trimToEmpty(account.get(ACCESS_TOKEN));
    String pageId = trimToEmpty(account.get(PAGE_ID));
    String appSecret = trimToEmpty(account.get(APP_SECRET));
    String verifyToken = trimToEmpty(account.get(VERIFY_TOKEN));
    String webhookUrl = trimToEmpty(account.get("webhookUrl"));
    if (accessToken.isEmpty()) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, MSG.getMsg("messengers.validation.facebookAccessTokenRequired"), ACCESS_TOKEN));
      return null;
    }
    if (pageId.isEmpty()) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, MSG.getMsg("messengers.validation.facebookPageIdRequired"), PAGE_ID));
      return null;
    }
    if (appSecret.isEmpty()) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, MSG.getMsg("messengers.validation.facebookAppSecretRequired"), APP_SECRET));
      return null;
    }
    if (verifyToken.isEmpty()) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, MSG.getMsg("messengers.validation.facebookVerifyTokenRequired"), VERIFY_TOKEN));
      return null;
    }
    if (webhookUrl.isEmpty()) {
      webhookUrl = createWebhookUrl(ConfigurationManager.getInstance().getCurrent().get(ConfigKey.SERVER_URL));
    } else {
      webhookUrl = createWebhookUrl(webhookUrl);
    }
    return new FacebookSetup(DEFAULT_GRAPH_API_VERSION, accessToken, pageId, appSecret, verifyToken, webhookUrl);
  }

  private void executeFacebookValidation(@Nonnull List<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
    // Unlike the save path, there is no emptiness check here; empty values go straight to the
    // setup client. Every outcome is reported as one message bound to the webhookUrl field.
    String accessToken = trimToEmpty(settings.getValue(ACCESS_TOKEN));
    String pageId = trimToEmpty(settings.getValue(PAGE_ID));
    String appSecret = trimToEmpty(settings.getValue(APP_SECRET));
    String verifyToken = trimToEmpty(settings.getValue(VERIFY_TOKEN));
    try {
      configureFacebookAccount(DEFAULT_GRAPH_API_VERSION, accessToken, pageId, appSecret, verifyToken, createWebhookUrl(settings));
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Valid, MSG.getMsg("messengers.channel.validate.success"), "webhookUrl"));
    } catch (IllegalStateException exception) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, exception.getMessage(), "webhookUrl"));
    } catch (IOException exception) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, MSG.getMsg("messengers.channel.validate.error", StringFunctions.getUserFriendlyErrorMessage(exception)), "webhookUrl"));
    }
  }

  /**
   * A null value means "not supplied", so the existing entry is kept.
   */
  private static void putIfPresent(@Nonnull Map<String, String> account, @Nonnull String key, @Nullable String value) {
    if (value != null) {
      account.put(key, value);
    }
  }

  private static @Nonnull String trimToEmpty(@Nullable String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * This overload keeps values that already end with the hook path, so a stored full URL does not
   * get the path twice.
   */
  private static @Nonnull String createWebhookUrl(@Nullable String serverUrl) {
    String path = "/hooks/messenger/" + CHANNEL_ID;
    if (serverUrl == null || serverUrl.isBlank()) {
      return path;
    }
    if (serverUrl.endsWith(path)) {
      return serverUrl;
    }
    if (serverUrl.endsWith("/")) {
      return serverUrl.substring(0, serverUrl.length() - 1) + path;
    }
    return serverUrl + path;
  }

  private static void encryptIfPresent(@Nonnull HashMap<String, String> account, @Nonnull String key) {
    String value = account.get(key);
    // Blank values are skipped, so an unset secret stays blank rather than becoming an encrypted
    // empty string.
    if (value != null && !value.isBlank()) {
      account.put(key, Encryption.encrypt(value));
    }
  }

  private static void decryptIfPresent(@Nonnull HashMap<String, String> account, @Nonnull String key) {
    String value = account.get(key);
    if (value != null) {
      account.put(key, Encryption.decrypt(value));
    }
  }

  private @Nonnull ArrayList<ConfigPropertyGroup> createPopupPropertyGroups(@Nonnull ConfigStructureSettings settings) {
    ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
    // Groups are sorted by 100 and 200. The connection group carries the validate button, whose
    // key is handled in action.
    groups.add(new ConfigPropertyGroup(100, GROUP_ACCOUNT, MSG.getMsg(GROUP_ACCOUNT)));
    ConfigAction action = new ConfigAction("messengers.channel.validate", MSG.getMsg("messengers.channel.validate"));
    groups.add(new ConfigPropertyGroup(200, GROUP_CONNECTION, MSG.getMsg(GROUP_CONNECTION), action));
    return groups;
  }

  private @Nonnull ArrayList<ConfigProperty> createFacebookConnectionProperties(@Nonnull ConfigStructureSettings settings) {
    ArrayList<ConfigProperty> properties = new ArrayList<>();
    // Properties get sort ids 200 to 203 in the order added; the three secrets use the Password
    // type so they are masked.
    int sortId = 200;
    properties.add(new ConfigProperty(sortId++, ACCESS_TOKEN, "Password", MSG.getMsg(ACCESS_TOKEN), "", null, null));
    properties.add(new ConfigProperty(sortId++, PAGE_ID, "SimpleText", MSG.getMsg(PAGE_ID), "", null, null));
    properties.add(new ConfigProperty(sortId++, APP_SECRET, "Password", MSG.getMsg(APP_SECRET), "", null, null));
    properties.add(new ConfigProperty(sortId++, VERIFY_TOKEN, "Password", MSG.getMsg(VERIFY_TOKEN), "", null, null));
    return properties;
  }

  /**
   * Holds the trimmed, non-empty values from createFacebookSetup along with the resolved webhook
   * URL.
   */
  private record FacebookSetup(@Nonnull String graphApiVersion, @Nonnull String accessToken, @Nonnull String pageId,
                               @Nonnull String appSecret, @Nonnull String verifyToken, @Nonnull String webhookUrl) {
  }
}
