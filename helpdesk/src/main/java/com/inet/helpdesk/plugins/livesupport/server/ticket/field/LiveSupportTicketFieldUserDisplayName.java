/*
 * Defines the string ticket field that holds the LiveSupport user's display name, with a
 * translated label and text search that skips normalization.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket.field;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import javax.annotation.Nonnull;

/**
 * DisplayName field definition
 */
public class LiveSupportTicketFieldUserDisplayName extends TicketField<String>
{

  /**
   * fieldKey
   */
  public static final String KEY = "live-support-user-display-name";

  /**
   * Creates the display name field
   */
  public LiveSupportTicketFieldUserDisplayName()
  {
    // Display names are tokenized without normalization, so search matches the text as stored
    // rather than a normalized form.
    super( KEY, null, FieldTypeFactory.auto().withTokenizer( new TextSearchTokenizerWithoutNormalize() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    return LiveSupportServerPlugin.MSG.getMsg( "field.userDisplayName" );
  }

  /**
   * Returns the master ticket as value source
   */
  public @Nonnull TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle source,
                                                                         @Nonnull TicketVOSingle target )
  {
    // The target ticket is not consulted; the value is always read from the source ticket.
    return source;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String valueToString( @Nonnull String value )
  {
    // The stored string is already its display form, so it is returned unchanged.
    return value;
  }
}
