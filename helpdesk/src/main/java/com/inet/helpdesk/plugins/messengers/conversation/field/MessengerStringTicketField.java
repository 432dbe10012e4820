/*
 * Defines a plain string ticket field for messenger metadata that stores and shows its value
 * unchanged, carries an English label, and makes end users viewing a slave ticket see the master
 * ticket's value.
 */
package com.inet.helpdesk.plugins.messengers.conversation.field;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import javax.annotation.Nonnull;

/**
 * A plain string ticket field for messenger metadata (channel id, account id, user names...).
 */
public class MessengerStringTicketField extends TicketField<String> {

  private final String label;

  public MessengerStringTicketField(@Nonnull String key, @Nonnull String label) {
    // No second value is passed to the base field, and values are indexed through a text search
    // tokenizer.
    super(key, null, FieldTypeFactory.auto().withTokenizer(new TextSearchTokenizerWithoutNormalize()));
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public @Nonnull TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master,
                                                                        @Nonnull TicketVOSingle slave) {
    // Ignores the slave, so every slave ticket shown to an end user takes this field's value from
    // its master.
    return master;
  }

  @Override
  public String valueToString(@Nonnull String fieldValue) {
    return fieldValue;
  }
}
