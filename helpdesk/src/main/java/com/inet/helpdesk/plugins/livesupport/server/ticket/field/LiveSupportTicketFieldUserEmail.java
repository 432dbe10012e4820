/*
 * Defines the string ticket field that holds the LiveSupport user's email address, with a
 * translated label and email-aware search tokenizing.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket.field;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.search.tokenizers.EmailAddressTokenizer;

import javax.annotation.Nonnull;

/**
 * Email field definition
 */
public class LiveSupportTicketFieldUserEmail extends TicketField<String>
{

  /**
   * fieldKey
   */
  public static final String KEY = "live-support-user-email";

  /**
   * Creates the email field
   */
  public LiveSupportTicketFieldUserEmail()
  {
    // The email address tokenizer is chosen so that search on this field splits values the way
    // email addresses need.
    super( KEY, null, FieldTypeFactory.auto().withTokenizer( new EmailAddressTokenizer() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    return LiveSupportServerPlugin.MSG.getMsg( "field.userEmail" );
  }

  /**
   * Returns the master ticket as value source
   */
  public @Nonnull TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle source,
                                                                         @Nonnull TicketVOSingle target )
  {
    // Returns the source ticket as is and ignores the target, so end users of the slave ticket see
    // the master ticket's value.
    return source;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String valueToString( @Nonnull String value )
  {
    // The value is returned unchanged, with no formatting.
    return value;
  }
}
