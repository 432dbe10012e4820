package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.IOFunctions;

import java.util.Objects;

/**
 * A custom data objects in the SharedObjectService are used to define objects for the new web custom fields.
 *
 */
@JsonData
public class DataObjectDescription {

  private final boolean valid;

  private final String  name;

  private final String  display;

  private final String  payload;

  private final int     id;

  @SuppressWarnings( "unused" )
  private DataObjectDescription() {
    // Yields id 0, a null name, display and payload, and valid true, through the two-argument
    // constructor.
    this( 0, null );
  }

  /**
   * Constructor use default values for display string and payload.
   *
   * @param id the key value
   * @param valueString the value string
   */
  public DataObjectDescription( int id, String valueString ) {
    this( id, valueString, null, null, true );
  }

  /**
   * Constructor use default values for display string and payload.
   *
   * @param id the key value
   * @param valueString the value string
   * @param valid the valid flag
   */
  public DataObjectDescription( int id, String valueString, boolean valid ) {
    this( id, valueString, null, null, valid );
  }

  /**
   * Constructor.
   *
   * @param id the key value
   * @param valueString the value to store
   * @param payload the additional payload
   * @param valid a flag if the value may be deleted
   */
  public DataObjectDescription( int id, String valueString, Object payload, boolean valid ) {
    this( id, valueString, null, payload, valid );
  }

  /**
   * Constructor.
   *
   * @param id the key value
   * @param valueString the value to store
   * @param displayString a optional different string to display
   * @param payload the additional payload
   * @param valid a flag if the value may be deleted
   */
  public DataObjectDescription( int id, String valueString, String displayString, Object payload, boolean valid ) {
    this.valid = valid;
    this.name = valueString;
    this.display = displayString;
    this.id = id;
    // The payload is kept only as a JSON string. getPayload parses it back, and equals compares
    // this string, so two payloads count as equal when their JSON text matches.
    this.payload = IOFunctions.toJsonNullable( payload );
  }

  /**
   * @return true if the object could be deleted
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * @return the stored string for this key value
   */
  public String getValueString() {
    return name;
  }

  /**
   * @return the key value
   */
  public int getKeyValue() {
    return id;
  }

  /**
   * @return the displayValue
   */
  public String getDisplayString() {
    // Falls back to the value string, so this is null only when both display and name are null.
    return display != null ? display : name;
  }

  /**
   * Get the payload of the object description, if any
   *
   * @param <T> the type
   * @param type the class of the payload
   * @return the payload, or null if the payload was null
   */
  @SuppressWarnings( "unchecked" )
  public <T> T getPayload( Class<T> type ) {
    return IOFunctions.fromJsonNullable( payload, type );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // getDisplayString already falls back to the name, so the second branch only returns that same
    // null. When name and display are both null, toString returns null.
    return getDisplayString() != null ? getDisplayString() : getValueString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof DataObjectDescription ) ) {
      return false;
    }
    DataObjectDescription other = (DataObjectDescription)obj;
    // All five fields take part, including the valid flag, so the same id and name with a
    // different valid flag are not equal.
    if( this.valid != other.valid ) {
      return false;
    }
    if( this.id != other.id ) {
      return false;
    }
    // Null-safe comparison in which two nulls count as equal. The same pattern is used for display
    // and payload.
    if( this.name == null ? other.name != null : !this.name.equals( other.name ) ) {
      return false;
    }
    if( this.display == null ? other.display != null : !this.display.equals( other.display ) ) {
      return false;
    }
    if( this.payload == null ? other.payload != null : !this.payload.equals( other.payload ) ) {
      return false;
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return Objects.hash( valid, id, name, display, payload );
  }

}
