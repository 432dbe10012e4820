/*
 * Defines a room user field as free text, empty by default, searched at priority 750 and at most
 * 50 characters long.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Room - Room-Number - e.g. 212
 */
public class FieldRoom extends HDUserField<String>
{

  /**
   * the key
   */
  public static final String KEY = "room";


  /**
   * Creates a new FieldRoom-Object
   */
  public FieldRoom()
  {
    super( KEY, "", FieldTypeFactory.auto().withSearchPrio( 750 ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidOrDefaultValue( String value, GUID entryID )
  {
    // Null turns into the empty default before the parent's check instead of failing.
    if (value == null) {
      return "";
    }
    return super.getValidOrDefaultValue( value, entryID );
  }
  
  @Override
  public void validate( String value )
  {
    super.validate( value );
    // Unlike getValidOrDefaultValue, validate rejects null; a 51-character room fails the length
    // check.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfLengthExceedsLimit( value, 50 );
  }

}
