package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * Hourly rate field of a resource
 */
public class ResourceFieldHourlyRate extends UserGroupField<Double>
{

  public static final String KEY = "resourcehourlyrate";

  /**
   * Create a new instance
   */
  public ResourceFieldHourlyRate()
  {
    // The default of 0.0 lies inside the range that validate accepts.
    super( KEY, 0.0, FieldTypeFactory.auto().withSearchPrio( 50 ) );
  }

  /**
   * Validates the double value
   *
   * @param value the value of the field
   */
  @Override
  public void validate( Double value )
  {
    super.validate( value );
    // This must run before doubleValue(), which would throw on null.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value.doubleValue() );
    // Together with the check above, rates below 0 or above 1000 are rejected.
    BasicFieldValidation.throwIfExceedsLimit( value, 1000.0 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    return HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( KEY );
  }
}
