package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

import javax.annotation.Nullable;

/**
 * Status text field of a resource
 */
public class ResourceFieldStatusText extends UserGroupField<String>
{

  public static final String KEY = "resourcestatustext";

  /**
   * Create a new instance
   */
  public ResourceFieldStatusText()
  {
    // getValidOrDefaultValue maps null to "", so normalised values always pass the null check in
    // validate.
    super( KEY, "" /* must not be null */, FieldTypeFactory.auto() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidOrDefaultValue( String value, @Nullable GUID entryID )
  {
    return value == null ? "" : value;
  }

  /**
   * Validate the entry value according to field requirements
   *
   * @param value the value of the field
   * @throws IllegalArgumentException when the field is mandatory and has an empty value assigned
   */
  @Override
  public void validate( String value )
  {
    super.validate( value );
    // Beyond the base checks, only null is rejected. Empty text passes.
    BasicFieldValidation.throwIfNull( value );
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
