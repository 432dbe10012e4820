package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.helpdesk.plugins.messengers.provider.MessengerChannelProvider;
import com.inet.helpdesk.plugins.messengers.structure.MessengersConfigUtils;
import com.inet.helpdesk.shared.util.UserAccountHelper;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves and creates accounts for messenger conversations according to the plugin user-creation rule.
 */
class MessengerUserResolver {

  /**
   * Resolves the account that belongs to the incoming conversation. The lookup order is:
   * <ol>
   *   <li>existing account with the provider identity field set to the external user id</li>
   *   <li>conversation id fallback when it differs from the external user id</li>
   * </ol>
   * If no account is found and creating unknown users is enabled, a new account is created.
   * The provider identity field of a found account is updated to the external user id.
   *
   * @param identity the normalized conversation identity
   * @param provider the channel provider
   * @return the resolved account, or {@code null} if there is no external user id or none exists and creation is
   *         disabled
   */
  @Nullable
  UserAccount resolveOrCreate(@Nonnull ConversationIdentity identity, @Nonnull MessengerChannelProvider provider) {
    // Blank or whitespace-only ids count as missing, so no lookup and no account creation happens
    // for them.
    String externalUserId = normalize(provider.getExternalUserId(identity));
    if (externalUserId == null) {
      return null;
    }
    // Lookups, the field update and account creation all run in this privileged scope, which
    // try-with-resources closes on every return path.
    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
      UserField<String> identityField = provider.getUserIdentityField();

      UserAccount foundUser = UserAccountHelper.findUserByField(identityField, externalUserId);
      if (foundUser == null) {
        // Tried only when the direct match fails. A hit here gets its identity field rewritten to
        // the external id below, so later lookups match directly.
        foundUser = findByConversationIdFallback(identity, identityField, externalUserId);
      }

      if (foundUser != null) {
        migrateFieldValue(foundUser, identityField, externalUserId);
        return foundUser;
      }
      // Existing accounts are returned even when creation is disabled; the setting only gates new
      // accounts.
      if (!MessengersConfigUtils.isCreateUnknownUsersEnabled()) {
        return null;
      }
      return createUserAccount(identity, provider, externalUserId);
    }
  }

  /**
   * Fallback lookup: uses the conversation id when it differs from the external user id.
   */
  private static @Nullable UserAccount findByConversationIdFallback(
      @Nonnull ConversationIdentity identity, @Nonnull UserField<String> identityField, @Nonnull String externalUserId) {
    String conversationId = normalize(identity.conversationId());
    if (conversationId == null || conversationId.equals(externalUserId)) {
      return null;
    }
    return UserAccountHelper.findUserByField(identityField, conversationId);
  }

  private static void migrateFieldValue(
      @Nonnull UserAccount account, @Nonnull UserField<String> field, @Nonnull String newValue) {
    String currentValue = account.getValue(field);
    // Skips the write when the stored value already matches. A null stored value always triggers
    // the write.
    if (!newValue.equals(currentValue)) {
      MutableUserData userData = new MutableUserData();
      userData.put(field, newValue);
      // The update carries only this one field.
      UserManager.getInstance().updateUserData(account.getID(), userData);
    }
  }

  private static @Nonnull UserAccount createUserAccount(
      @Nonnull ConversationIdentity identity, @Nonnull MessengerChannelProvider provider,
      @Nonnull String externalUserId) {
    MutableUserData userData = new MutableUserData();
    userData.put(provider.getUserIdentityField(), externalUserId);
    String emailAddress = emailAddressFrom(identity, provider);
    if (emailAddress != null) {
      userData.put(UsersAndGroups.FIELD_EMAIL, emailAddress);
    }
    // Runs after the e-mail address is resolved, so the helper receives the same address that is
    // stored, or null.
    UserAccountHelper.applyDisplayNameToUserData(userData, identity.displayName(), emailAddress);
    return UserManager.getInstance().createUserAccount(UserAccountType.Standard, userData);
  }

  /**
   * Trims the value and maps null, empty and whitespace-only input to null, e.g. " 123 " gives
   * "123" and "  " gives null.
   */
  private static @Nullable String normalize(@Nullable String value) {
    if (value == null) {
      return null;
    }
    String normalizedValue = value.trim();
    return normalizedValue.isEmpty() ? null : normalizedValue;
  }

  private static @Nullable String emailAddressFrom(
      @Nonnull ConversationIdentity identity, @Nonnull MessengerChannelProvider provider) {
    // Sources are tried in order: the provider address, then the conversation id, then the user
    // name. The first one that yields an address wins.
    String providerEmailAddress = extractEmailAddress(provider.getEmailAddress(identity));
    if (providerEmailAddress != null) {
      return providerEmailAddress;
    }
    String conversationIdEmailAddress = extractEmailAddress(identity.conversationId());
    return conversationIdEmailAddress == null ? extractEmailAddress(identity.userName()) : conversationIdEmailAddress;
  }

  private static @Nullable String extractEmailAddress(@Nullable String value) {
    // Null and blank values are skipped before the helper is called.
    return value == null || value.isBlank() ? null : EmailAddressHelper.get().extractEmailAddress(value);
  }
}
