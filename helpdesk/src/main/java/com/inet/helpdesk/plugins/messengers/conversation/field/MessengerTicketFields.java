/*
 * Holds five shared string ticket fields for a messenger conversation: the channel, the account
 * id, the conversation id, and the user's display name and user name. Each is a
 * MessengerStringTicketField with its own key and English label.
 */
package com.inet.helpdesk.plugins.messengers.conversation.field;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

/**
 * Generic ticket fields for messenger conversation metadata.
 */
public final class MessengerTicketFields {

  public static final TicketField<String> CHANNEL =
      new MessengerStringTicketField("messenger-channel", "Messenger channel");

  public static final TicketField<String> ACCOUNT_ID =
      new MessengerStringTicketField("messenger-account-id", "Messenger account ID");

  public static final TicketField<String> CONVERSATION_ID =
      new MessengerStringTicketField("messenger-conversation-id", "Messenger conversation ID");

  public static final TicketField<String> USER_DISPLAY_NAME =
      new MessengerStringTicketField("messenger-user-display-name", "Messenger user display name");

  public static final TicketField<String> USER_NAME =
      new MessengerStringTicketField("messenger-user-name", "Messenger username");

  /**
   * The private constructor keeps this a holder of constants only.
   */
  private MessengerTicketFields() {
  }
}
