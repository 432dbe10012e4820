package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * Resource field for an alert message for a resource.
 *
 */
public class ResourceFieldAlertMsg extends UserGroupField<String>
{

	/** Key of this field. */
	public static final String KEY = "resourcealertmsg";

	/**
	 * Creates a new instance.
	 */
	public ResourceFieldAlertMsg()
	{
		// Starts as an empty message rather than null.
		super( KEY, "" );
	}

	@Override
	public void validate( String value )
	{
		super.validate( value );

		// Null is rejected before the length check, and any message longer than 500 is refused.
		BasicFieldValidation.throwIfNull( value );
		BasicFieldValidation.throwIfLengthExceedsLimit( value, 500 );
	}
}
