package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.usersandgroups.api.UserGroupField;

/**
 * Resource field for a date as long value from which onwards a user defined alert message appears for a resource.
 *
 */
public class ResourceFieldAlertStartDate extends UserGroupField<Long>
{

	/** Key of this field. */
	public static final String KEY = "resourcealertstartdate";

	/**
	 * Creates a new instance.
	 */
	public ResourceFieldAlertStartDate()
	{
		// Only the key is passed, with no default value, the same as the alert end date field.
		super( KEY );
	}

}
