package com.inet.helpdesk.plugins.livesupport.server.webapi;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Callback interface that is notified when a new message from the user was applied to the conversation.
 */
public interface LiveSupportAIApplyCallback
{

  /**
   * Called when a user message was applied to the given ticket.
   *
   * @param ticketid the ID of the ticket to which the message was applied
   * @param steps    the conversation steps, including user and agent messages, with roles
   */
  void onUserMessageApplied( int ticketid, @Nonnull List<ConversationStepWithRole> steps );

}
