package com.inet.helpdesk.plugins.messengers.conversation;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Normalized outbound message for a conversation.
 *
 * @param identity the target conversation identity
 * @param text the message text (may be blank if {@code attachments} exist)
 * @param attachments the attachments to send
 */
public record OutboundConversationMessage(
    @Nonnull ConversationIdentity identity,
    @Nonnull String text,
    @Nonnull List<ConversationAttachment> attachments) {

  public OutboundConversationMessage {
    if (identity == null) {
      throw new IllegalArgumentException("identity must not be null");
    }
    if (attachments == null) {
      throw new IllegalArgumentException("attachments must not be null");
    }
    // Stores an immutable copy. List.copyOf also rejects null elements with a
    // NullPointerException. The copy is made before the text check, so that check sees the stored
    // list.
    attachments = List.copyOf(attachments);
    // Null text is always rejected, even with attachments. Blank text such as "" is accepted only
    // when at least one attachment exists.
    if (text == null || (text.isBlank() && attachments.isEmpty())) {
      throw new IllegalArgumentException("text must not be blank unless attachments exist");
    }
  }

  /**
   * Convenience constructor for text-only outbound messages.
   */
  public OutboundConversationMessage(@Nonnull ConversationIdentity identity, @Nonnull String text) {
    this(identity, text, List.of());
  }
}
