package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.id.GUID;

import javax.annotation.concurrent.Immutable;

/**
 * Qualifier and configuration for {@link TicketFieldHasValueCondition}
 */
@JsonData
@Immutable
public class TicketFieldHasValue_Value {

  /**
   * The ticket to check, <code>NULL</code> means main ticket.
   */
  private GUID referencedTicket;

  /**
   * The field by key
   */
  private String ticketFieldKey;

  /**
   * the operator to compare the value with
   */
  private FieldOperator operator;

  /**
   * this is a string serialized value for the field
   */
  private String value;


  /**
   * Deserialization only.
   */
  private TicketFieldHasValue_Value() {

  }

  /**
   * @param referencedTicket the ticket to check, null means main ticket
   * @param ticketFieldKey the key of the field
   * @param operator the operator to compare the value with
   * @param value the string serialized value for the field
   */
  public TicketFieldHasValue_Value(GUID referencedTicket, String ticketFieldKey, FieldOperator operator, String value) {
    super();
    // No checks are made. A null ticket means the main ticket; the other values reach the
    // condition as given.
    this.referencedTicket = referencedTicket;
    this.ticketFieldKey = ticketFieldKey;
    this.operator = operator;
    this.value = value;
  }

  /**
   * @return the referencedTicket
   */
  public GUID getReferencedTicket() {
    return referencedTicket;
  }

  /**
   * @return the ticketFieldKey
   */
  public String getTicketFieldKey() {
    return ticketFieldKey;
  }

  /**
   * @return the operator
   */
  public FieldOperator getOperator() {
    return operator;
  }

  /**
   * @return the value
   */
  public String getValue() {
    // This is compared as a string against the field type's string form of the ticket value.
    return value;
  }



}
