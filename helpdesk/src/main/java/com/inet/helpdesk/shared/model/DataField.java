package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.IOFunctions;

import java.io.Serializable;

/**
 * Class for fields that can be added to tickets, assets, resources etc for supporting plugins
 */
@JsonData
public class DataField implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so after deserialization this is null and getField() resolves it again from the
   * stored name.
   */
  private transient Field   fieldInstance;

  private String            field;

  private String            jsonValue;

  private transient boolean fieldResolved = false;

  /**
   * Private and never called in this class, so only reflective creation can use it. Both fields
   * start null.
   */
  @SuppressWarnings( "unused" )
  private DataField() {
    this.field = null;
    this.jsonValue = null;
  }

  /**
   * Creates a new field
   *
   * @param field the field id
   * @param value the field value
   */
  public DataField( Field field, Object value ) {
    fieldInstance = field;
    // Stores the enum constant name, not Field.getKey(), so that getField() can map it back with
    // Field.valueOf.
    this.field = field.name();
    jsonValue = IOFunctions.toJsonNullable( value );
  }

  /**
   * Creates a new field
   *
   * @param key the field key
   * @param value the field value
   */
  public DataField( String key, Object value ) {
    this.fieldInstance = null;
    this.field = key;
    jsonValue = IOFunctions.toJsonNullable( value );
  }

  /**
   * Gets the {@link Field} (enum) of the field if there is one
   *
   * @return the field, or null if this is a field from an external plugin
   */
  public Field getField() {
    // The lookup runs at most once per instance. A key that is not an enum constant name leaves
    // the result null without retrying. The flag is transient, so each deserialized copy tries
    // once again.
    if( fieldInstance == null && !fieldResolved ) {
      fieldResolved = true;
      try {
        fieldInstance = Field.valueOf( field );
      } catch( IllegalArgumentException e ) {
        // external field
      }
    }
    return fieldInstance;
  }

  /**
   * Gets the String key of the field.
   *
   * @return the key
   */
  public String getKey() {
    return field;
  }

  /**
   * Gets the value of the field
   *
   * @param <T> type
   * @param dataClass the class of the data
   * @return the value
   */
  public <T> T getValue( Class<T> dataClass ) {
    return IOFunctions.fromJsonNullable( jsonValue, dataClass );
  }

  /**
   * Get the value as json representation.
   * @return json representation of value
   */
  public String getJsonValue() {
    return jsonValue;
  }

  /**
   * Set the value as json representation.
   * @param value json representation of value
   */
  public void setJsonValue( String value ) {
    this.jsonValue = value;
  }

  @Override
  public String toString() {
    return field + "=" + jsonValue;
  }
}
