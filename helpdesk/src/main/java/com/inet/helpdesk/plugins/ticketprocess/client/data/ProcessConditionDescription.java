/*
 * Turns a server-side ProcessCondition into a JSON-ready pair: the condition's type identifier and
 * its value serialized as JSON text. For the ticket-has-value condition type, the stored value
 * string is first converted through the field's edit definition into the format the client works
 * with, and only then serialized.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.TicketFieldHasValue_Value;
import com.inet.lib.util.IOFunctions;

/**
 * JSON representation of a 'ProcessCondition'
 *
 */
@JsonData
public class ProcessConditionDescription
{

  /**
   * Type identifier copied from the condition; ProcessDetailsDescription.convertCondition matches
   * it against the identifiers of the registered ConditionType extensions.
   */
  private String type;

  private String conditionData;

  @SuppressWarnings("unused")
  private ProcessConditionDescription()
  {
    // JSON
  }

  /**
   * Create a new {@link ProcessConditionDescription}
   *
   * @param condition to create the description for
   */
  public ProcessConditionDescription( ProcessCondition<?> condition )
  {
    type = condition.getType();
    Object value = condition.getValue();

    if( condition.getType().equals( ConditionType.TICKET_HAS_VALUE.getTypeIdentifier() ) )
    {
      // The cast relies on the type check above. A null value skips the conversion and is passed
      // on to serialization unchanged.
      TicketFieldHasValue_Value val = (TicketFieldHasValue_Value)value;
      if( val != null )
      {
        TicketFieldDefinition field = Tickets.getFieldDefinitionByKey( val.getTicketFieldKey() );
        if( field != null )
        {
          FieldEditDefinition editDefinition = field.getEditDefinition();
          // A known field without an edit definition aborts construction, because there is no way
          // to convert its value.
          if( editDefinition == null )
          {
            throw new IllegalStateException();
          }
          // A new value object is built rather than changing the condition's own value, so the
          // original condition keeps its stored string.
          value = new TicketFieldHasValue_Value( val.getReferencedTicket(), val.getTicketFieldKey(), val.getOperator(),
                                                 editDefinition
                                                   .convertStringValueToRequiredValueFormat( val.getValue() ) );
        }
      }
    }

    conditionData = IOFunctions.toJsonNullable( value );
  }

  /**
   * @return type
   */
  public String getType()
  {
    return type;
  }

  /**
   * @return conditionData
   */
  public String getConditionData()
  {
    return conditionData;
  }
}
