package com.inet.helpdesk.plugins.messengers.conversation;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Inbound message received from a messenger provider.
 *
 * @param identity          provider/channel/external id of the conversation alias
 * @param text              plain text content of the message
 * @param formattedText     optional channel-specific rich text representation
 * @param attachments       optional attachments delivered with the message
 */
public record InboundConversationMessage(@Nonnull ConversationIdentity identity, @Nonnull String text, @Nullable String formattedText,
                                         @Nonnull List<ConversationAttachment> attachments) {

  /**
     * Creates an inbound message without attachments.
     */
    public InboundConversationMessage(@Nonnull ConversationIdentity identity, @Nonnull String text) {
        this(identity, text, null, List.of());
    }

  /**
   * Creates an inbound message with attachments and no rich text override.
   */
  public InboundConversationMessage(@Nonnull ConversationIdentity identity, @Nonnull String text, @Nonnull List<ConversationAttachment> attachments) {
    this(identity, text, null, attachments);
  }

  /**
     * Every inbound message must be associated with a conversation identity.
     * Empty plain text is allowed only when the message contains at least one attachment.
     */
    public InboundConversationMessage{
        if (identity == null) {
            throw new IllegalArgumentException("identity must not be null");
        }
        if (attachments == null) {
            throw new IllegalArgumentException("attachments must not be null");
        }
        // The list is copied before the blank check, so the check and the stored value see the
        // same list. List.copyOf rejects null elements and makes the record's list unmodifiable,
        // so later changes to the caller's list do not reach it.
        attachments = List.copyOf(attachments);
        // Blank text is valid only together with at least one attachment. For example, "  " with
        // one attachment is accepted, while "  " with none throws.
        if (text == null || (text.isBlank() && attachments.isEmpty())) {
            throw new IllegalArgumentException("text must not be blank unless attachments exist");
        }
    }

    /**
     * Returns a copy with replaced attachments.
     */
    public @Nonnull InboundConversationMessage withAttachments(@Nonnull List<ConversationAttachment> newAttachments) {
        // This goes through the canonical constructor, so the new list is copied and the text rule
        // is checked again. Blank text combined with an empty new list throws.
        return new InboundConversationMessage(identity, text, formattedText, newAttachments);
    }

    /**
     * Deletes temporary files referenced by all attachments in this message.
     */
    public void deleteTemporaryFiles() {
        for (ConversationAttachment attachment : attachments) {
          attachment.deleteTemporaryFile();
        }
    }

}
