package com.inet.helpdesk.plugins.ticketlist.api.editing;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Description of a field to edit.
 */
@JsonData
public class FieldEditDescription
{
  private String fieldKey;

  private String valueType;

  private String label;

  private String description;

  private Map<String, String> properties;

  /**
   * It is only reached by reflection, so the unused warning is suppressed. Only fields are set by
   * deserialization.
   */
  @SuppressWarnings( "unused" )
  private FieldEditDescription()
  {
    // default constructor for deserialization
  }
  
  /**
   * new instance
   * @param fieldKey the key of the edited field
   * @param valueType the value descriptor {@link FieldEditDefinition#getDisplayType()}
   * @param label the label of the field
   * @param description the description of the field
   * @param properties property values
   */
  public FieldEditDescription(String fieldKey, String valueType, String label, String description, Map<String, String> properties )
  {
    this.fieldKey = fieldKey;
    this.valueType = valueType;
    this.label = label;
    this.description = description;
    // The map is stored by reference. Changes the caller makes afterwards show up in this
    // description.
    this.properties = properties;
  }

  /**
   * @return the key of the edited field
   */
  public String getFieldKey()
  {
    return fieldKey;
  }

  /**
   * @return the value descriptor {@link FieldEditDefinition#getDisplayType()}
   */
  public String getValueType()
  {
    return valueType;
  }

  /**
   * @return the label of the field
   */
  public String getLabel()
  {
    return label;
  }
}
