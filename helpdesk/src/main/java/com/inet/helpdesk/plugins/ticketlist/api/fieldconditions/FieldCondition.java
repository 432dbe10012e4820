package com.inet.helpdesk.plugins.ticketlist.api.fieldconditions;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Condition that might have one or multiple actions
 */
@JsonData
public class FieldCondition
{
  @JsonData
  public enum OP
  {
    equals, contains, notequal
  }

  private String fieldKey;

  private OP op;

  private String value;

  private List<FieldConditionAction> actions;

  @SuppressWarnings( "unused" )
  private FieldCondition()
  {
    // default constructor for deserialization
  }

  /**
   * new instance
   * @param fieldKey field key of the condition field
   * @param op operator for the comparison
   * @param value value to compare
   * @param actions actions that are executed if the condition is met
   */
  public FieldCondition( String fieldKey, OP op, String value, List<FieldConditionAction> actions )
  {
    super();
    this.fieldKey = fieldKey;
    this.op = op;
    this.value = value;
    // The actions list is stored and returned by reference. FieldConditionManager streams
    // getActions() directly, so a condition built with null actions makes that call throw.
    this.actions = actions;
  }

  public String getFieldKey()
  {
    return fieldKey;
  }

  public OP getOp()
  {
    return op;
  }

  public String getValue()
  {
    return value;
  }

  public List<FieldConditionAction> getActions()
  {
    return actions;
  }
}
