/*
 * Identifies one conversation by channel, account and conversation id, together with a display
 * name and an optional user name. The compact constructor rejects blank ids and normalises both
 * names.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record ConversationIdentity(@Nonnull String channel,
                                   @Nonnull String accountId,
                                   @Nonnull String conversationId,
                                   @Nonnull String displayName,
                                   @Nullable String userName) {

  public ConversationIdentity {
    if (channel == null || channel.isBlank()) {
      throw new IllegalArgumentException("channel must not be blank");
    }
    if (accountId == null || accountId.isBlank()) {
      throw new IllegalArgumentException("accountId must not be blank");
    }
    if (conversationId == null || conversationId.isBlank()) {
      throw new IllegalArgumentException("conversationId must not be blank");
    }
    // A null or blank display name falls back to the conversation id, so "  " with id "42" becomes
    // "42"; any other value is trimmed.
    displayName = displayName == null || displayName.isBlank() ? conversationId : displayName.trim();
    // Blank user names become null, so callers only need a null check.
    userName = userName == null || userName.isBlank() ? null : userName.trim();
  }
}
