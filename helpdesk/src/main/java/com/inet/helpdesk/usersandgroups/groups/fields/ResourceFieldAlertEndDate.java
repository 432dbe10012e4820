package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.usersandgroups.api.UserGroupField;

/**
 * Resource field for a date as long value until a user defined alert message appears for a resource.
 *
 */
public class ResourceFieldAlertEndDate extends UserGroupField<Long>
{

	/** Key of this field. */
	public static final String KEY = "resourcealertenddate";

	/**
	 * Creates a new instance.
	 */
	public ResourceFieldAlertEndDate()
	{
		// Only the key is passed here, unlike the string fields, which also supply an empty
		// default.
		super( KEY );
	}
}
