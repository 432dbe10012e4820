/*
 * Describes a resource's email address as a string field that defaults to the empty string and is
 * searched through an email address tokenizer. Validation rejects null values, values longer than
 * 250 characters and invalid addresses.
 */
package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.mail.EmailAddressUtils;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.EmailAddressTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

import javax.annotation.Nullable;

/**
 * Resource field for an email address of a resource.
 *
 */
public class ResourceFieldEmail extends UserGroupField<String>
{

	/** Key of this field. */
	public static final String KEY = "resourceemail";

	/** Max length of the value of this field. */
	private static final int VALUE_LENGTH_LIMIT = 250;

	/**
	 * Creates a new instance.
	 */
	public ResourceFieldEmail()
	{
		super( createSearchTag(), "" );
	}

	private static SearchTag createSearchTag()
	{
		// The anonymous subclass overrides only the display name, which it looks up in the help
		// desk field names under the same key as the tag.
		return new SearchTag( KEY, new EmailAddressTokenizer(), 150, KEY, true )
		{
			@Override
			public String getDisplayName()
			{
				return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
			}
		};
	}

	@Override
	public String getValidOrDefaultValue( String value, @Nullable GUID entryID )
	{
		// Repairing a value is delegated along with this field, the 250 character limit and the
		// owning entry id, which may be null.
		return EmailAddressUtils.getValidOrDefaultValue( this, value, VALUE_LENGTH_LIMIT, entryID );
	}

	@Override
	public void validate( String value )
	{
		// Base validation runs first. The null check then comes before the length check, so a null
		// value fails before its length is read.
		super.validate( value );

		BasicFieldValidation.throwIfNull( value );
		BasicFieldValidation.throwIfLengthExceedsLimit( value, VALUE_LENGTH_LIMIT );

		EmailAddressUtils.throwIfContainsInvalidEmailAddresses( value );
	}

}
