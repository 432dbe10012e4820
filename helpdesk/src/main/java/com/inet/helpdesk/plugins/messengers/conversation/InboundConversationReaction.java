package com.inet.helpdesk.plugins.messengers.conversation;

import javax.annotation.Nonnull;

/**
 * Inbound emoji reaction received from a messenger provider.
 *
 * @param identity          provider/channel/external id of the conversation alias
 * @param targetMessageId   external id of the reacted message
 * @param eventId           provider event id of the reaction
 * @param emoji             reaction emoji, for example {@code 👍}
 */
public record InboundConversationReaction(@Nonnull ConversationIdentity identity, @Nonnull String targetMessageId,
                                          @Nonnull String eventId, @Nonnull String emoji) {

    /**
     * Every inbound reaction must identify the conversation and target message.
     */
    public InboundConversationReaction
    {
        // All four components are required. Null and whitespace-only strings are rejected alike,
        // so every constructed reaction carries non-blank ids and emoji.
        if (identity == null) {
            throw new IllegalArgumentException("identity must not be null");
        }
        if (targetMessageId == null || targetMessageId.isBlank()) {
            throw new IllegalArgumentException("targetMessageId must not be blank");
        }
        if (eventId == null || eventId.isBlank()) {
            throw new IllegalArgumentException("eventId must not be blank");
        }
        if (emoji == null || emoji.isBlank()) {
            throw new IllegalArgumentException("emoji must not be blank");
        }
    }

}
