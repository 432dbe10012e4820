/*
 * Defines the integer field that stores a resource's notification flags. It defaults to 0 and has
 * no search tag. Values must be non-null, non-negative and within the limit of 255.
 */
package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

public class ResourceFieldNotificationSettings extends UserGroupField<Integer>
{

  /**
   * The bit value 4 within the settings integer.
   */
  public static final int TICKET_CHANGE_NOTIFICATIONS = 4;

  public static final String KEY = "resourcenotificationsettings";

  /**
   * Create a new instance
   */
  public ResourceFieldNotificationSettings()
  {
    super( KEY, 0, FieldTypeFactory.auto().withoutSearchTag() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value.intValue() );
    // Together with the negative check, this confines values to the 0 to 255 range.
    BasicFieldValidation.throwIfExceedsLimit( value.intValue(), 255.0 );
  }

}
