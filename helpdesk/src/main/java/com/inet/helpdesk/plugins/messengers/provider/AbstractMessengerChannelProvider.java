/*
 * Gives messenger providers shared account handling. It builds the common configuration properties
 * of an account row, and on save or display it sets each matching account's status by calling the
 * configureEnabledAccountOnSave hook. An account is a string map, and it belongs to this provider
 * when its channel equals getKey() and its enabled value parses as true. After a save, the active
 * flag follows whether any such account exists, and only a change of that flag calls activated()
 * or deactivated(). Subclasses supply the identity field and the external user id, and override
 * the empty hooks they need.
 */
package com.inet.helpdesk.plugins.messengers.provider;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.config.LocalizedKeyListFactory;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationIdentity;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base provider helper for messenger integrations.
 */
public abstract class AbstractMessengerChannelProvider implements MessengerChannelProvider {

  // Shared provider metadata keys used in the messenger accounts table.
  private static final String FIELD_CHANNEL = "channel";
  private static final String FIELD_NEWLY_CREATED = "newlyCreated";
  private static final String FIELD_ENABLED = "enabled";
  private static final String FIELD_STATUS = "status";
  private static final String FIELD_STATUS_MESSAGE = "statusMessage";
  private static final String FIELD_WEBHOOK_ID = "webhookId";
  private static final String FIELD_WEBHOOK_URL = "webhookUrl";
  private static final String FIELD_TICKET_RESOURCE_ID = "ticketResourceId";

  protected static final I18nMessages MSG = HelpDeskMessengersServerPlugin.MSG;
  public static final String ACTION_VALIDATE = "messengers.channel.validate";
  /**
   * Starts false and is read and written only inside the synchronized setActive, so the first save
   * that finds an enabled account calls activated().
   */
  private boolean active;

  /**
   * Creates the account properties that every messenger provider needs.
   */
  protected @Nonnull ArrayList<ConfigProperty> createCommonProperties(
      @Nonnull ConfigStructureSettings settings, @Nonnull String channelId, @Nonnull String webhookUrl) {
    ArrayList<ConfigProperty> properties = new ArrayList<>();
    // Sort ids run on from 100, so the six common properties get 100 to 105.
    int sortId = 100;
    properties.add(new ConfigProperty(sortId++, FIELD_CHANNEL, "Hidden",
            MSG.getMsg("channel"), channelId, null, null));
    properties.add(new ConfigProperty(sortId++, FIELD_NEWLY_CREATED, "Hidden",
            "", "true", null, null));
    // New accounts start disabled, so hasEnabledAccounts skips them until enabled is true.
    properties.add(new ConfigProperty(sortId++, FIELD_ENABLED, "Boolean",
            MSG.getMsg("enabled"), "false", null, null));
    // The hidden webhook id starts as the channel id.
    properties.add(new ConfigProperty(sortId++, FIELD_WEBHOOK_ID, "Hidden",
            MSG.getMsg("webhookId"), channelId, null, null));
    properties.add(new ConfigProperty(sortId++, FIELD_WEBHOOK_URL, "Label",
            MSG.getMsg("webhookUrl"), webhookUrl, null, null));
    // The empty default matches the blank first option added by createResourceOptions.
    properties.add(new SelectConfigProperty(sortId++, FIELD_TICKET_RESOURCE_ID, "SimpleText",
            MSG.getMsg("ticketResourceId"), "", null, createResourceOptions()));
    return properties;
  }

  private static @Nonnull List<LocalizedKey> createResourceOptions() {
    List<LocalizedKey> resources = LocalizedKeyListFactory.getUserGroups(false, HDUsersAndGroups.RESOURCE);
    // Puts a blank choice at index 0. Because the factory's list is changed in place, it must
    // allow add.
    resources.add(0, new LocalizedKey("", ""));
    return resources;
  }

  @Override
  public void action(@Nonnull String actionKey, @Nonnull List<ConfigValidationMsg> messages,
                     @Nonnull ConfigStructureSettings settings) {
    // providers usually only need to overwrite the actions they provide
  }

  @Override
  public void configureEnabledAccountsOnSave(@Nonnull ArrayList<HashMap<String, String>> accounts,
                                             @Nonnull ConfigStructureSettings settings) {
    // Computed before the status loop, so activation depends only on the enabled flags; an account
    // that ends up Invalid still keeps the provider active.
    boolean hasEnabledAccounts = hasEnabledAccounts(accounts);
    for (HashMap<String, String> account : accounts) {
      // Accounts of other channels share this list and are skipped, and a missing or non-true
      // enabled value counts as disabled.
      if (getKey().equals(account.get(FIELD_CHANNEL)) && Boolean.parseBoolean(account.get(FIELD_ENABLED))) {
        updateAccountStatus(account, settings);
      }
    }
    // Runs last, so activated() runs only after every enabled account has been configured.
    setActive(hasEnabledAccounts);
  }

  /**
   * Updates the status of an enabled account of this provider for display.
   */
  @Override
  public void updateAccountStatusForDisplay(@Nonnull HashMap<String, String> account,
                                            @Nonnull ConfigStructureSettings settings) {
    if (getKey().equals(account.get(FIELD_CHANNEL)) && Boolean.parseBoolean(account.get(FIELD_ENABLED))) {
      updateAccountStatus(account, settings);
    }
  }

  private void updateAccountStatus(@Nonnull HashMap<String, String> account,
                                   @Nonnull ConfigStructureSettings settings) {
    // Invalid is set and any old message is removed first. A false return or an exception
    // therefore leaves Invalid, and only a true return marks the account Valid.
    account.put(FIELD_STATUS, "Invalid");
    account.remove(FIELD_STATUS_MESSAGE);
    try {
      if (configureEnabledAccountOnSave(account, settings)) {
        account.put(FIELD_STATUS, "Valid");
      }
    } catch (Exception exception) {
      String message = exception.getMessage();
      // Each account catches its own exception, so one failure does not stop the loop. A null
      // message falls back to the exception class name.
      account.put(FIELD_STATUS_MESSAGE, message == null ? exception.getClass().getName() : message);
      HelpDeskMessengersServerPlugin.LOGGER.warn(
          "Could not configure messenger account for provider '" + getKey() + "'.", exception);
    }
  }

  /**
   * Gives providers a chance to configure an enabled account on save. The default implementation does nothing
   * and reports the account as valid.
   */
  protected boolean configureEnabledAccountOnSave(@Nonnull HashMap<String, String> account,
                                                  @Nonnull ConfigStructureSettings settings) {
    return true;
  }

  @Override
  public void configureEnabledAccountsOnStartup() {
    // nothing to configure by default
  }

  protected synchronized void setActive(boolean hasEnabledAccounts) {
    // Saves with an unchanged result do nothing. For example, false to true calls activated()
    // once, and a second true save calls nothing.
    if (hasEnabledAccounts == active) {
      return;
    }
    active = hasEnabledAccounts;
    if (active) {
      activated();
    } else {
      deactivated();
    }
  }

  protected void activated() {
    // providers override this when they need to register callbacks, subscriptions or similar start logic.
  }

  protected void deactivated() {
    // providers override this when they have state that must be released.
  }

  /**
   * Returns at the first account with this provider's channel and enabled true. An empty list
   * gives false.
   */
  protected boolean hasEnabledAccounts(@Nonnull ArrayList<HashMap<String, String>> accounts) {
    for (HashMap<String, String> account : accounts) {
      if (getKey().equals(account.get(FIELD_CHANNEL)) && Boolean.parseBoolean(account.get(FIELD_ENABLED))) {
        return true;
      }
    }
    return false;
  }

  protected final void runStartupConfiguration(@Nonnull String providerName,
                                               @Nonnull StartupConfiguration configuration) {
    try {
      // Any exception is logged as a warning and not passed to the caller.
      configuration.run();
    } catch (Exception exception) {
      HelpDeskMessengersServerPlugin.LOGGER.warn(
          "Could not configure messenger startup activation for provider '" + providerName + "'.", exception);
    }
  }

  @Override
  public void prepareAccountForSave(@Nonnull HashMap<String, String> account) {
    // Providers store only what they need.
  }

  @Override
  public void prepareAccountForDisplay(@Nonnull HashMap<String, String> account) {
    // Providers add only their own derived values.
  }

  @Override
  public abstract @Nonnull UserField<String> getUserIdentityField();

  @Override
  public abstract @Nullable String getExternalUserId(@Nonnull ConversationIdentity identity);

  /**
   * Lets startup steps throw checked exceptions, which runStartupConfiguration catches.
   */
  @FunctionalInterface
  protected interface StartupConfiguration {
    void run() throws Exception;
  }
}
