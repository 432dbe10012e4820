/*
 * Defines a free-text user field for client details, empty by default and searched at priority
 * 600, whose value changes are not logged.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Client details
 */
public class FieldClientDetails extends HDUserField<String>
{

  /**
   * the key
   */
  public static final String KEY = "clientdetails";

  private static final int MAX_VALUE_LENGTH = 1024;

  /**
   * Creates a new FieldClientDetails-Object
   */
  public FieldClientDetails()
  {
    super( KEY, "", FieldTypeFactory.auto().withSearchPrio( 600 ) );
  }

  @Override
  public void validate( String value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // Null fails first, so the length check always gets a string; text longer than 1024 characters
    // fails.
    BasicFieldValidation.throwIfLengthExceedsLimit( value, MAX_VALUE_LENGTH );
  }

  @Override
  public boolean isValueChangeLoggable()
  {
    return false;
  }
}
