package com.inet.helpdesk.plugins.messengers.conversation.field;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;

/**
 * Step fields used by messenger reaction steps.
 */
public final class MessengerReaStepFields {

  /** The provider message ids of sent messages. */
  public static final ReaStepField<String> PROVIDER_MESSAGE_IDS =
      new MessengerStringReaStepField("messenger-provider-message-ids");

  /** The id of the reaction event. */
  public static final ReaStepField<String> REACTION_EVENT_ID =
      new MessengerStringReaStepField("messenger-reaction-event-id");

  /**
   * Holds constants only and cannot be instantiated.
   */
  private MessengerReaStepFields() {
  }
}
