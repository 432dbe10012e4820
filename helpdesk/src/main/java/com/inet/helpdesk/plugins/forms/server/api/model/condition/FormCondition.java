package com.inet.helpdesk.plugins.forms.server.api.model.condition;

import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldOperator;

import javax.annotation.concurrent.Immutable;

/**
 * Condition of a field to a specified value
 */
@JsonData
@Immutable
public class FormCondition {

  private String fieldKey;
  private FieldOperator operator;
  private String value;
  /**
   * Defaults to false, so an instance the parser builds without this field is not treated as a
   * ticket value.
   */
  private boolean isForTicketValue = false;

  private FormCondition() {
    //needed by jsondata parser
  }

  /**
   * @param fieldKey the fieldKey
   * @param operator the operator
   * @param value the value
   */
  public FormCondition(String fieldKey, FieldOperator operator, String value) {
    // The three-argument form always treats the value as not being a ticket value.
    this(fieldKey, operator, value, false);
  }

  /**
   * @param fieldKey the fieldKey
   * @param operator the operator
   * @param value the value
   * @param isForTicketValue whether the value is a ticket value or not
   */
  public FormCondition(String fieldKey, FieldOperator operator, String value, boolean isForTicketValue) {
    this.fieldKey = fieldKey;
    this.operator = operator;
    this.value = value;
    this.isForTicketValue = isForTicketValue;
  }

  /**
   * @return the fieldKey
   */
  public String getFieldKey() {
    return fieldKey;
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
    return value;
  }

  /**
   * @return whether the value is a ticket value or not
   */
  public boolean isForTicketValue() {
    return isForTicketValue;
  }
}
