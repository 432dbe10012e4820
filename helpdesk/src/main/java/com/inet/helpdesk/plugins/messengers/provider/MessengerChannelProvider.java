package com.inet.helpdesk.plugins.messengers.provider;

import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationIdentity;
import com.inet.usersandgroups.api.UserField;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension contract for messenger conversation channels.
 *
 * <p>
 * A provider contributes the account configuration properties, normalizes provider specific
 * account data, and translates the provider specific external user identifier
 * into the generic helpdesk user identity used for user resolution.
 * </p>
 */
public interface MessengerChannelProvider {

  /**
   * @return unique key of the provider
   */
  @Nonnull
  String getKey();

  /**
   * @return english display name
   */
  @Nonnull
  String getDisplayName();

  /**
   * A small icon for this provider.
   * <p>
   * If the provider does not return an icon, then a fallback icon is used.
   * </p>
   * @return url to the icon or {@code null} to use the fallback
   */
  @Nullable
  URL getIcon();

  /**
   * @return the action shown in the messenger configuration table to add an account
   */
  @Nonnull
  ConfigRowAction getAddAccountRowAction(@Nonnull ConfigStructureSettings settings);

  /**
   * Validates the provider specific account configuration.
   */
  void validate(@Nonnull Map<String, String> values, @Nonnull List<ConfigValidationMsg> messages,
                @Nonnull ConfigStructureSettings settings);

  /**
   * Starts or updates all enabled accounts after the Messengers settings were saved.
   */
  void configureEnabledAccountsOnSave(@Nonnull ArrayList<HashMap<String, String>> accounts,
                                      @Nonnull ConfigStructureSettings settings);

  /**
   * Updates runtime status fields of an account for display.
   *
   * @param account normalized account entry that can be modified by the provider
   */
  default void updateAccountStatusForDisplay(@Nonnull HashMap<String, String> account,
                                             @Nonnull ConfigStructureSettings settings) {}

  /**
   * Configures enabled accounts after server startup.
   */
  void configureEnabledAccountsOnStartup();

  /**
   * Executes a provider specific config action.
   */
  void action(@Nonnull String actionKey, @Nonnull List<ConfigValidationMsg> messages,
              @Nonnull ConfigStructureSettings settings);

  /**
   * Normalizes a provider specific account entry before it is stored.
   */
  void prepareAccountForSave(@Nonnull HashMap<String, String> account);

  /**
   * Normalizes a provider specific account entry before it is displayed.
   */
  void prepareAccountForDisplay(@Nonnull HashMap<String, String> account);

  /**
   * The generic user field this provider uses to identify a conversation user,
   * for example a phone number field or the e-mail field.
   *
   * @return the user field that identifies a user of this provider
   */
  @Nonnull
  UserField<String> getUserIdentityField();

  /**
   * Extracts the provider specific identifier of the user of this conversation,
   * the value that is stored in the field of {@link #getUserIdentityField()}.
   *
   * @param identity the conversation identity
   * @return the provider specific identifier, or {@code null} if
   *         the conversation belongs to no usable user
   */
  @Nullable
  String getExternalUserId(@Nonnull ConversationIdentity identity);

  /**
   * Gets an e-mail address of the user of the conversation, used when a user account is created.
   *
   * @return an email address, or {@code null}
   */
  @Nullable
  default String getEmailAddress(@Nonnull ConversationIdentity identity) {
    // With null here, account creation falls back to an address taken from the conversation id and
    // then from the user name.
    return null;
  }
}
