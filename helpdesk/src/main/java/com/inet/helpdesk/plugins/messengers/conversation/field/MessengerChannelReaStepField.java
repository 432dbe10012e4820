package com.inet.helpdesk.plugins.messengers.conversation.field;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldNoFieldChange;

import javax.annotation.Nullable;

/**
 * Step field for the id of the messenger channel account a reaction step sends through.
 */
public final class MessengerChannelReaStepField extends ReaStepFieldNoFieldChange<String> {

  /** The step field key, i.e. the id of the messenger channel account. */
  public static final String KEY = "messenger-reastep-channel";

  /**
   * The constructor is private, so this is the only instance.
   */
  public static final MessengerChannelReaStepField INSTANCE = new MessengerChannelReaStepField();

  private MessengerChannelReaStepField() {
    super(KEY);
  }

  @Override
  public String copyValue(@Nullable String value) {
    // Strings are immutable, so returning the same reference is a sufficient copy.
    return value;
  }
}
