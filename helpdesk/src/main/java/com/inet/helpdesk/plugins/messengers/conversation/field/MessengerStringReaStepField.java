package com.inet.helpdesk.plugins.messengers.conversation.field;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldNoFieldChange;

import javax.annotation.Nullable;

/**
 * Internal string step field that does not change a ticket field.
 */
final class MessengerStringReaStepField extends ReaStepFieldNoFieldChange<String> {

  /**
   * Package-private, so new keys can only be created inside this package.
   */
  MessengerStringReaStepField(String key) {
    super(key);
  }

  @Override
  public String copyValue(@Nullable String value) {
    // Strings are immutable, so the value serves as its own copy.
    return value;
  }
}
