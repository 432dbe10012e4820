/*
 * Defines a user field holding a computer name as text, empty by default, searched at priority 650
 * and at most 255 characters long.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Computer name - e.g. AAMo01
 */
public class FieldComputerName extends HDUserField<String>
{

  /**
   * the key
   */
  public static final String KEY = "computername";

  private static final int MAX_VALUE_LENGTH = 255;

  /**
   * Creates a new FieldComputerName-Object
   */
  public FieldComputerName()
  {
    super( KEY, "", FieldTypeFactory.auto().withSearchPrio( 650 ) );
  }

  @Override
  public String getValidOrDefaultValue( String value, GUID entryID )
  {
    // Null is replaced by an empty string before the parent's check, so a missing value yields the
    // empty default instead of an error.
    if( value == null)
    {
      return "";
    }
    return super.getValidOrDefaultValue( value, entryID );
  }

  @Override
  public void validate( String value )
  {
    super.validate( value );
    // validate still rejects null, so only getValidOrDefaultValue tolerates it.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfLengthExceedsLimit( value, MAX_VALUE_LENGTH );
  }
}
