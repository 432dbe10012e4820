/*
 * Describes a resource's hourly rate as a double field that defaults to zero and is searched
 * through a plain text tokenizer. It is accepted only when it is not null, not negative and not
 * beyond the limit of 1000.
 */
package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * Resource field for a hourly rate for a resource.
 *
 */
public class ResourceFieldHourlyRate extends UserGroupField<Double>
{

	/** Key of this field. */
	public static final String KEY = "resourcehourlyrate";

	/**
	 * Creates a new instance.
	 */
	public ResourceFieldHourlyRate()
	{
		super( createSearchTag(), 0d );
	}

	private static SearchTag createSearchTag()
	{
		return new SearchTag( KEY, new TextSearchTokenizer(), 50, KEY, true )
		{
			@Override
			public String getDisplayName()
			{
				return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
			}
		};
	}

	@Override
	public void validate( Double value )
	{
		super.validate( value );

		BasicFieldValidation.throwIfNull( value );
		// Negative rates fail here. Zero, the default, passes, while a rate such as 1000.5 fails
		// at the limit check that follows.
		BasicFieldValidation.throwIfNegative( value );
		BasicFieldValidation.throwIfExceedsLimit( value, 1000d );
	}

}
