package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.tokenizers.EmailAddressTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import javax.annotation.Nullable;

/**
 * Email address field of a resource
 */
public class ResourceFieldEmail extends UserGroupField<String>
{

  public static final String KEY = "resourceemail";

  /**
   * The same limit is applied when normalising and when validating, so the two stay in step.
   */
  private static final int VALUE_LENGTH_LIMIT = 500;

  /**
   * Create a new instance
   */
  public ResourceFieldEmail()
  {
    // validate rejects null, so the default has to be a string.
    super( KEY, "" /* must not be null */, FieldTypeFactory.auto().withTokenizer( new EmailAddressTokenizer() ).withSearchPrio( 150 ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidOrDefaultValue( String value, @Nullable GUID entryID )
  {
    // Clean-up is delegated to EmailAddressHelper, using the same length limit as validate.
    return EmailAddressHelper.get().getValidOrDefaultValue( this, value, VALUE_LENGTH_LIMIT, entryID );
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
    // The null check must come before the length and address checks, which read the value.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfLengthExceedsLimit( value, VALUE_LENGTH_LIMIT );
    EmailAddressHelper.get().throwIfContainsInvalidEmailAddresses( value );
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
