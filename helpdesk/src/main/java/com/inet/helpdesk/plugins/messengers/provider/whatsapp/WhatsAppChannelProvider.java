/*
 * Connects WhatsApp Cloud API accounts to the messenger channel framework. It builds the
 * add-account configuration dialog and copies and checks the connection settings. It pushes
 * webhook configuration through a setup client when an enabled account is saved, at startup for
 * every enabled account, and from the dialog's validate button. Secrets are encrypted in
 * prepareAccountForSave and decrypted in prepareAccountForDisplay. Activation registers a user
 * field and a ticket field for the WhatsApp phone identity, and deactivation unregisters those
 * same stored instances, so the two calls must come in pairs.
 */
package com.inet.helpdesk.plugins.messengers.provider.whatsapp;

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
 * WhatsApp provider backed by a configured Cloud API account.
 */
@InternalApi
public class WhatsAppChannelProvider extends AbstractMessengerChannelProvider {

  /**
   * Serves as the provider key, the last segment of the webhook path, the fixed webhookId value
   * written on save, and the value the add-account condition compares the "channel" setting
   * against.
   */
  public static final String CHANNEL_ID = "whatsapp";

  private static final String ACTION_CHANNEL_ACCOUNT = "messengers.channel.account.action";
  private static final String GROUP_ACCOUNT = "messengers.channel.account.group.account";
  private static final String GROUP_CONNECTION = "messengers.channel.account.group.connection";

  /**
   * Each of these keys is used at once as a settings key, an account map key, a message key for
   * the field label and the target field of validation messages.
   */
  public static final String ACCESS_TOKEN = "accessToken";
  public static final String PHONE_NUMBER_ID = "phoneNumberId";
  public static final String WABA_ID = "wabaId";
  public static final String APP_SECRET = "appSecret";
  public static final String VERIFY_TOKEN = "verifyToken";

  /**
   * Save-time setup and the validate button always use this version, whereas startup passes the
   * version stored in each WhatsAppAccount.
   */
  private static final String DEFAULT_GRAPH_API_VERSION = "v25.0";

  /**
   * Kept between activated and deactivated so unregister receives exactly the instances that were
   * registered.
   */
  private StringUserFieldDefinition registeredUserFieldDef;
  private TicketFieldDefinition registeredTicketFieldDef;

  @Override
  public @Nonnull String getKey() {
    return CHANNEL_ID;
  }

  @Override
  public @Nonnull String getDisplayName() {
    return "WhatsApp";
  }

  @Override
  public @Nullable URL getIcon() {
    return WhatsAppChannelProvider.class.getResource("/com/inet/helpdesk/plugins/messengers/images/whatsapp.svg");
  }

  @Override
  public @Nonnull UserField<String> getUserIdentityField() {
    return MessengerUserFields.WHATSAPP_PHONE;
  }

  @Override
  public @Nullable String getExternalUserId(@Nonnull ConversationIdentity identity) {
    // The conversation id is returned unchanged as the external user id.
    return identity.conversationId();
  }

  /**
   * Builds the add-account dialog with an account group and a connection group of five credential
   * fields. The row action applies when the "channel" setting equals CHANNEL_ID.
   */
  @Override
  public @Nonnull ConfigRowAction getAddAccountRowAction(@Nonnull ConfigStructureSettings settings) {
    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    String webhookUrl = createWebhookUrl(settings);

    ArrayList<ConfigProperty> accountProperties = createCommonProperties(settings, CHANNEL_ID, webhookUrl);
    // The webhookId field is hidden because prepareAccountForSave always sets it to CHANNEL_ID.
    removeWebhookIdProperty(accountProperties);
    properties.put(GROUP_ACCOUNT, accountProperties);
    properties.put(GROUP_CONNECTION, createWhatsAppConnectionProperties(settings));

    ConfigAction action = new ConfigAction(ACTION_CHANNEL_ACCOUNT, MSG.getMsg("messengers.channel.whatsapp"));
    ConfigCondition condition =
        new ConfigCondition(ConfigCondition.Operation.Equals, new Object[] { "channel", CHANNEL_ID });

    ConfigCategory category = new ConfigCategory(0, ACTION_CHANNEL_ACCOUNT,
                                                 MSG.getMsg("messengers.channel.whatsapp"),
                                                 "communication.messengers.whatsapp-setup");
    ArrayList<ConfigPropertyGroup> propertyGroups = createPopupPropertyGroups(settings);
    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

    ConfigRowAction rowAction =
        new ConfigRowAction(action, condition, category, propertyGroups, properties, conditions);
    // Only one account entry can be added per use of this action.
    rowAction.setAddMultipleEntriesAllowed(false);
    return rowAction;
  }

  /**
   * Walks backwards so that removing index i does not shift elements still to be visited; every
   * property keyed "webhookId" is removed, not just the first.
   */
  private static void removeWebhookIdProperty(@Nonnull ArrayList<ConfigProperty> accountProperties) {
    for (int i = accountProperties.size() - 1; i >= 0; i--) {
      if ("webhookId".equals(accountProperties.get(i).getKey())) {
        accountProperties.remove(i);
      }
    }
  }

  /**
   * With no server URL configured, the relative path alone is returned; otherwise a base of
   * "base/" gives "base/hooks/messenger/whatsapp", the same as "base".
   */
  private @Nonnull String createWebhookUrl(@Nonnull ConfigStructureSettings settings) {
    String path = "/hooks/messenger/" + CHANNEL_ID;
    String serverUrl = settings.getValue(ConfigKey.SERVER_URL);
    if (serverUrl == null || serverUrl.isBlank()) {
      return path;
    }
    // Only a single trailing slash is stripped, so "base//" still yields
    // "base//hooks/messenger/whatsapp".
    return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) + path : serverUrl + path;
  }

  /**
   * Copies the five credential values from the settings into the account, overwriting entries
   * whose setting is non-null. It then requires all five to be non-empty only for enabled
   * accounts.
   */
  @Override
  public void validate(@Nonnull Map<String, String> account, @Nonnull List<ConfigValidationMsg> messages,
                       @Nonnull ConfigStructureSettings settings) {
    String accessToken = settings.getValue(ACCESS_TOKEN);
    if (accessToken != null) {
      account.put(ACCESS_TOKEN, accessToken);
    }
    String phoneNumberId = settings.getValue(PHONE_NUMBER_ID);
    if (phoneNumberId != null) {
      account.put(PHONE_NUMBER_ID, phoneNumberId);
    }
    String wabaId = settings.getValue(WABA_ID);
    if (wabaId != null) {
      account.put(WABA_ID, wabaId);
    }
    String appSecret = settings.getValue(APP_SECRET);
    if (appSecret != null) {
      account.put(APP_SECRET, appSecret);
    }
    String verifyToken = settings.getValue(VERIFY_TOKEN);
    if (verifyToken != null) {
      account.put(VERIFY_TOKEN, verifyToken);
    }

    // The validator works on a copy; clearing and refilling afterwards leaves the caller's list
    // holding exactly the validator's list, original entries first.
    ArrayList<ConfigValidationMsg> arrayMessages = new ArrayList<>(messages);
    ConfigValidator validator = new ConfigValidator(arrayMessages, settings);
    // parseBoolean gives false for a missing value or anything but "true" (any case), so such
    // accounts skip the emptiness checks.
    if (Boolean.parseBoolean(account.get("enabled"))) {
      validator.checkNotEmpty(ACCESS_TOKEN);
      validator.checkNotEmpty(PHONE_NUMBER_ID);
      validator.checkNotEmpty(WABA_ID);
      validator.checkNotEmpty(APP_SECRET);
      validator.checkNotEmpty(VERIFY_TOKEN);
    }
    messages.clear();
    messages.addAll(arrayMessages);
  }

  @Override
  public void action(@Nonnull String actionKey, @Nonnull List<ConfigValidationMsg> messages,
                     @Nonnull ConfigStructureSettings settings) {
    if ("messengers.channel.validate".equals(actionKey)) {
      executeWhatsAppValidation(messages, settings);
    }
  }

  /**
   * Turns a missing token, phone number id or WABA id into an IllegalStateException carrying the
   * first validation message. An IOException from the setup client is wrapped the same way. An
   * IllegalStateException thrown by configureWhatsAppAccount passes through unchanged.
   */
  @Override
  protected boolean configureEnabledAccountOnSave(@Nonnull HashMap<String, String> account,
                                                  @Nonnull ConfigStructureSettings settings) {
    ArrayList<ConfigValidationMsg> validationMessages = new ArrayList<>();
    WhatsAppSetup setup = createWhatsAppSetup(account, settings, validationMessages);
    if (setup == null) {
      throw new IllegalStateException(validationMessages.isEmpty() ? "WhatsApp connection invalid."
                                                                   : validationMessages.get(0).getMsg());
    }

    try {
      configureWhatsAppAccount(setup.graphApiVersion(), setup.accessToken(), setup.phoneNumberId(), setup.wabaId());
      return true;
    } catch (IOException ex) {
      throw new IllegalStateException(MSG.getMsg("messengers.channel.validate.error",
                                                 StringFunctions.getUserFriendlyErrorMessage(ex)),
                                      ex);
    }
  }

  /**
   * The provider is marked active exactly when at least one enabled account exists. Each account
   * is then configured through runStartupConfiguration under the label
   * "WhatsApp[<phoneNumberId>]", with the Graph API version stored for that account.
   */
  @Override
  public void configureEnabledAccountsOnStartup() {
    List<WhatsAppAccount> enabledAccounts = createWhatsAppAccountStore().findEnabledAccounts();
    setActive(!enabledAccounts.isEmpty());
    for (WhatsAppAccount account : enabledAccounts) {
      runStartupConfiguration("WhatsApp[" + account.phoneNumberId() + "]",
                              () -> configureWhatsAppAccount(account.graphApiVersion(), account.accessToken(),
                                                             account.phoneNumberId(), account.wabaId()));
    }
  }

  @Override
  protected void activated() {
    DynamicExtensionManager dem = DynamicExtensionManager.getInstance();

    // Stored in the field so deactivated can unregister the same object; the ticket field below
    // wraps this user field definition.
    registeredUserFieldDef =
        new HDStringUserFieldDefinition("user.masterdata", 210,
                                        MessengerUserFields.WHATSAPP_PHONE);

    // The empty braces create an anonymous subclass, which lets the abstract ticket-owner field
    // definition be instantiated directly.
    registeredTicketFieldDef = new AbstractTicketFieldDefinitionForTicketOwner((UserFieldDefinition) registeredUserFieldDef, 470, false) {
    };

    dem.register(FieldDefinition.class, registeredUserFieldDef);
    dem.register(TicketFieldDefinition.class, registeredTicketFieldDef);
  }

  @Override
  protected void deactivated() {
    DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
    dem.unregister(FieldDefinition.class, registeredUserFieldDef);
    dem.unregister(TicketFieldDefinition.class, registeredTicketFieldDef);
    // Cleared after unregistering, so a later activation starts with fresh definitions.
    registeredUserFieldDef = null;
    registeredTicketFieldDef = null;
  }

  /**
   * Fixes webhookId to CHANNEL_ID and removes the listed keys before storage. It then encrypts the
   * access token, app secret and verify token; blank or absent secrets are stored as they are.
   */
  @Override
  public void prepareAccountForSave(@Nonnull HashMap<String, String> account) {
    account.put("webhookId", CHANNEL_ID);
    account.remove("defaultLanguage");
    account.remove("defaultCountry");
    account.remove("ticketCreationMode");
    account.remove("defaultQueueId");
    account.remove("mediaStoragePolicy");
    account.remove("graphApiVersion");
    account.remove("businessId");
    account.remove("templateName");
    account.remove("templateLanguage");

    encryptIfPresent(account, ACCESS_TOKEN);
    encryptIfPresent(account, APP_SECRET);
    encryptIfPresent(account, VERIFY_TOKEN);
  }

  /**
   * Decrypts every non-null stored value of the three secret keys so the dialog shows the plain
   * values.
   */
  @Override
  public void prepareAccountForDisplay(@Nonnull HashMap<String, String> account) {
    decryptIfPresent(account, ACCESS_TOKEN);
    decryptIfPresent(account, APP_SECRET);
    decryptIfPresent(account, VERIFY_TOKEN);
  }

  /**
   * Protected factory, so a subclass can supply a different account store.
   */
  protected @Nonnull WhatsAppAccountStore createWhatsAppAccountStore() {
    return new WhatsAppAccountStore();
  }

  /**
   * Protected factory, so a subclass can supply a different setup client; a new client is created
   * for every configuration call.
   */
  protected @Nonnull WhatsAppWebhookSetupClient createWhatsAppWebhookSetupClient() {
    return new WhatsAppWebhookSetupClient();
  }

  /**
   * The client reports failure by returning a non-null error string, which becomes an
   * IllegalStateException with a localized message; transport problems arrive as IOException and
   * are left to the caller.
   */
  protected void configureWhatsAppAccount(@Nonnull String graphApiVersion, @Nonnull String accessToken,
                                          @Nonnull String phoneNumberId, @Nonnull String wabaId) throws IOException {
    String error = createWhatsAppWebhookSetupClient().configure(graphApiVersion, accessToken, phoneNumberId, wabaId);
    if (error != null) {
      throw new IllegalStateException(MSG.getMsg("messengers.channel.validate.error", error));
    }
  }

  /**
   * Trims the three required values and checks them in the order token, phone number id, WABA id.
   * The first empty one adds a single Invalid message for that field and returns null. The app
   * secret and verify token are not checked here.
   */
  private @Nullable WhatsAppSetup createWhatsAppSetup(@Nonnull Map<String, String> account,
                                                       @Nonnull ConfigStructureSettings settings,
                                                       @Nonnull ArrayList<ConfigValidationMsg> messages) {
    String accessToken = trimToEmpty(account.get(ACCESS_TOKEN));
    String phoneNumberId = trimToEmpty(account.get(PHONE_NUMBER_ID));
    String wabaId = trimToEmpty(account.get(WABA_ID));

    if (accessToken.isEmpty()) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                           MSG.getMsg("messengers.validation.whatsappAccessTokenRequired"),
                                           ACCESS_TOKEN));
      return null;
    }
    if (phoneNumberId.isEmpty()) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                           MSG.getMsg("messengers.validation.whatsappPhoneNumberIdRequired"),
                                           PHONE_NUMBER_ID));
      return null;
    }
    if (wabaId.isEmpty()) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                           MSG.getMsg("messengers.validation.whatsappWabaIdRequired"),
                                           WABA_ID));
      return null;
    }

    // The setup always carries DEFAULT_GRAPH_API_VERSION, independent of anything in the account
    // map.
    return new WhatsAppSetup(DEFAULT_GRAPH_API_VERSION, accessToken, phoneNumberId, wabaId);
  }

  /**
   * Handles the validate button. It reads the current dialog settings rather than a saved account
   * and makes no emptiness checks, so empty values go straight to the setup client.
   */
  private void executeWhatsAppValidation(@Nonnull List<ConfigValidationMsg> messages,
                                         @Nonnull ConfigStructureSettings settings) {
    String accessToken = trimToEmpty(settings.getValue(ACCESS_TOKEN));
    String phoneNumberId = trimToEmpty(settings.getValue(PHONE_NUMBER_ID));
    String wabaId = trimToEmpty(settings.getValue(WABA_ID));

    try {
      configureWhatsAppAccount(DEFAULT_GRAPH_API_VERSION, accessToken, phoneNumberId, wabaId);
      // Every outcome, success or failure, is reported against the "webhookUrl" field.
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Valid,
                                           MSG.getMsg("messengers.channel.validate.success"),
                                           "webhookUrl"));
    } catch (IllegalStateException ex) {
      // This catches the error-string failure raised by configureWhatsAppAccount, whose message is
      // already localized.
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, ex.getMessage(), "webhookUrl"));
    } catch (IOException ex) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                           MSG.getMsg("messengers.channel.validate.error",
                                                      StringFunctions.getUserFriendlyErrorMessage(ex)),
                                           "webhookUrl"));
    }
  }

  /**
   * null becomes "", and any other value is trimmed, so "  123 " gives "123".
   */
  private static @Nonnull String trimToEmpty(@Nullable String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Leaves absent or blank values untouched, so an empty secret is stored as typed.
   */
  private static void encryptIfPresent(@Nonnull HashMap<String, String> account, @Nonnull String key) {
    String value = account.get(key);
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

  /**
   * Groups are ordered by the ids 100 and 200. The connection group carries the validate action,
   * whose key is the one action() dispatches on.
   */
  private @Nonnull ArrayList<ConfigPropertyGroup> createPopupPropertyGroups(@Nonnull ConfigStructureSettings settings) {
    ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
    groups.add(new ConfigPropertyGroup(100, GROUP_ACCOUNT, MSG.getMsg(GROUP_ACCOUNT)));

    ConfigAction action = new ConfigAction("messengers.channel.validate", MSG.getMsg("messengers.channel.validate"));
    groups.add(new ConfigPropertyGroup(200, GROUP_CONNECTION, MSG.getMsg(GROUP_CONNECTION), action));
    return groups;
  }

  /**
   * Sort ids run from 200 to 204 in the order shown. The access token, app secret and verify token
   * use the "Password" field type, while the two ids are plain text.
   */
  private @Nonnull ArrayList<ConfigProperty> createWhatsAppConnectionProperties(@Nonnull ConfigStructureSettings settings) {
    ArrayList<ConfigProperty> properties = new ArrayList<>();
    int sortId = 200;

    properties.add(new ConfigProperty(sortId++, ACCESS_TOKEN, "Password", MSG.getMsg(ACCESS_TOKEN), "", null, null));
    properties.add(new ConfigProperty(sortId++, PHONE_NUMBER_ID, "SimpleText", MSG.getMsg(PHONE_NUMBER_ID), "", null,
                                      null));
    properties.add(new ConfigProperty(sortId++, WABA_ID, "SimpleText", MSG.getMsg(WABA_ID), "", null, null));
    properties.add(new ConfigProperty(sortId++, APP_SECRET, "Password", MSG.getMsg(APP_SECRET), "", null, null));
    properties.add(new ConfigProperty(sortId++, VERIFY_TOKEN, "Password", MSG.getMsg(VERIFY_TOKEN), "", null, null));

    return properties;
  }

  /**
   * Carries the trimmed, already checked values from createWhatsAppSetup to
   * configureWhatsAppAccount.
   */
  private record WhatsAppSetup(@Nonnull String graphApiVersion, @Nonnull String accessToken,
                               @Nonnull String phoneNumberId, @Nonnull String wabaId) {
  }
}
