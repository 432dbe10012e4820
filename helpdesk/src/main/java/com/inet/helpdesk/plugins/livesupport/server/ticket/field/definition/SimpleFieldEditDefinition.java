/*
 * Connects one string ticket field to the edit form. updateCurrentValue copies the ticket's value
 * into the form map, and updateTicketData writes a submitted value back into ticket data. Both use
 * getFieldKey, which is the field's own key, so a value read out returns under the same name.
 * Editing is offered only for requests made through the LiveSupport API.
 */
package com.inet.helpdesk.plugins.livesupport.server.ticket.field.definition;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.livesupport.server.webapi.LiveSupportWebAPIAccessProvider;
import com.inet.id.GUID;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation to handle simple ticket field definitions
 */
public class SimpleFieldEditDefinition extends FieldEditDefinition
{

  /**
   * Set once in the constructor; every key, value and display name below comes from it.
   */
  private TicketField<String> ticketField;

  /**
   * The constructor
   *
   * @param field The ticket field
   * @param definition from super class
   */
  public SimpleFieldEditDefinition( TicketField<String> field, TicketFieldDefinition definition )
  {
    super( definition );
    ticketField = field;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateTicketData( MutableTicketData ticketData, @Nonnull Map<String, String> parameters )
  {
    // A missing key leaves the field untouched. An empty string is still written, because only
    // null is filtered out.
    String val = parameters.get( getFieldKey() );
    if( val != null )
    {
      ticketData.put( ticketField, val );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateCurrentValue( @Nullable TicketVO ticket, @Nullable GUID resourceId,
                                  @Nonnull Map<String, String> existingValues )
  {
    // Without a ticket there is no current value, so the map is left as it is.
    if( ticket == null )
    {
      return;
    }
    String val = ticket.getFieldOrAttributeValue( ticketField );
    // A null value adds nothing, so any existing entry for the key is kept.
    if( val != null )
    {
      existingValues.put( getFieldKey(), val );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFieldKey()
  {
    return ticketField.getKey();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayType()
  {
    // The "textinput" display type renders the field as a plain single-line text input.
    return "textinput";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return ticketField.getSearchTag().getDisplayName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAvailable( List<TicketVO> multiEditTickets )
  {
    // The tickets being edited are not examined; availability depends only on whether the current
    // request uses LiveSupport API access.
    return LiveSupportWebAPIAccessProvider.isLiveSupportAPIAccess();
  }

}
