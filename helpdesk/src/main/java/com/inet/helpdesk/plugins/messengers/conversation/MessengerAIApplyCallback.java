package com.inet.helpdesk.plugins.messengers.conversation;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Callback interface for notifying the AI plugin after a user message has been applied to a ticket.
 */
public interface MessengerAIApplyCallback {

    /**
     * Called after a user's messenger message has been applied to the given ticket.
     * The last step is the user's newest message. Preceding steps provide the chronological conversation context.
     *
     * @param ticketId           the ticket ID the message was applied to
     * @param conversationSteps  recent conversation steps, oldest first
     * @param humanResourceId    human-resource id used when handing over to a human supporter, or null
     */
    void onUserMessageApplied(int ticketId, @Nonnull List<ConversationStepWithRole> conversationSteps, @Nullable String humanResourceId);
}
