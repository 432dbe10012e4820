package com.inet.helpdesk.plugins.ticketlist.api.fieldconditions;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;

import java.util.List;
import java.util.Map;

/**
 * Description that handles the descriptions of fields and the conditions for an action.
 */
@JsonData
public class FieldConditionsDescription
{
  /**
   * Keyed by the edit definition's field key, as filled by FieldConditionManager.
   */
  private Map<String, FieldEditDescription> fields;

  private Map<String, String> fieldValues;

  private List<FieldCondition> conditions;

  /**
   * new instance
   * @param fields descriptions of fields
   * @param fieldValues current values of fields
   * @param conditions conditions for the fields
   */
  public FieldConditionsDescription( Map<String, FieldEditDescription> fields,
                                     Map<String, String> fieldValues,
                                     List<FieldCondition> conditions )
  {
    super();
    // Both maps and the list are stored and returned by reference. Changes made to them after
    // construction are visible through the getters.
    this.fields = fields;
    this.fieldValues = fieldValues;
    this.conditions = conditions;
  }

  /**
   * @return descriptions of fields
   */
  public Map<String, FieldEditDescription> getFields()
  {
    return fields;
  }

  /**
   * @return current values of fields
   */
  public Map<String, String> getFieldValues()
  {
    return fieldValues;
  }

  /**
   * @return conditions for the fields
   */
  public List<FieldCondition> getConditions()
  {
    return conditions;
  }

}
