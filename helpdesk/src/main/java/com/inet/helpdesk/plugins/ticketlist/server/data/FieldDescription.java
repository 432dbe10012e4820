package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * An JSON object that is used to create a field on client site.
 * 
 */
@JsonData
public class FieldDescription {

  /**
   * No getters: the fields are read only through JSON serialization for the client.
   */
  private String groupKey;
  private String fieldKey;
  private String label;
  private String description;
  private String displayType;
  /**
   * Not set by the constructor; it stays null until setFieldValue is called.
   */
  private FieldValue fieldValue;
  /**
   * Fields start enabled; only setEnabled(false) disables one.
   */
  private boolean enabled = true;

  /**
   * Creates a new field description.
   * 
   * @param groupKey the config group
   * @param fieldKey the key
   * @param label the display name
   * @param description alternative text
   * @param displayType the display type
   */
  public FieldDescription(String groupKey, String fieldKey, String label, String description, String displayType) {
    super();
    this.groupKey = groupKey;
    this.fieldKey = fieldKey;
    this.label = label;
    this.description = description;
    this.displayType = displayType;
  }

  /**
   * Sets the field value
   * 
   * @param fieldValue the selection options from the server
   */
  public void setFieldValue(FieldValue fieldValue) {
    this.fieldValue = fieldValue;
  }

  /**
   * Defines if the field is enabled
   * 
   * @param enabled the status to set
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
