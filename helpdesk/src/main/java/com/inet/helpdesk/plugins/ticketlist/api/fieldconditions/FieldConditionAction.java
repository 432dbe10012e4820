package com.inet.helpdesk.plugins.ticketlist.api.fieldconditions;

import com.inet.annotations.JsonData;

/**
 * Action of a condition.
 */
@JsonData
public abstract class FieldConditionAction
{
  /**
   * The type string is the only data that tells the action kinds apart. Each subclass passes a
   * fixed value.
   */
  private String type;

  private String fieldKey;

  /**
   * @param type type of action
   * @param fieldKey the field key of the action
   */
  protected FieldConditionAction( String type, String fieldKey )
  {
    super();
    this.type = type;
    this.fieldKey = fieldKey;
  }

  /**
   * @return the field key of the action
   */
  public String getFieldKey()
  {
    return fieldKey;
  }

  /**
   * @return type of action
   */
  public String getType()
  {
    return type;
  }

  /**
   * Action that changes the visibility of a field.
   */
  @JsonData
  public static class VisibleFieldConditionAction extends FieldConditionAction
  {
    /**
     * new instance
     * @param fieldKey the field key of the action
     */
    public VisibleFieldConditionAction( String fieldKey )
    {
      // A visible action carries only the target field key.
      super( "visible", fieldKey );
    }
  }

  /**
   * Action that change the value of a field
   */
  @JsonData
  public static class SetValueFieldConditionAction extends FieldConditionAction
  {
    private String value;

    /**
     * new instance
     * @param fieldKey the field key of the action
     * @param value the value set
     */
    public SetValueFieldConditionAction( String fieldKey, String value )
    {
      // A setvalue action names the target field key and the value to put into it.
      super( "setvalue", fieldKey );
      this.value = value;
    }

  }
}
