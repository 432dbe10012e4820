/*
 * Defines the notification settings panel for resource groups. It is built like the members panel
 * but under its own key, and it reads its display name and empty hint from the help desk message
 * bundle.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * Field set for editing notification settings of resources.
 *
 */
public class NotificationSettingsResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{

	/**
	 * Public key under which this panel is registered.
	 */
	public static final String FIELD_PANEL_KEY = "resource.notificationsettings";

	/**
	 * Creates a new instance.
	 */
	public NotificationSettingsResourcesGroupFieldPanelDefinition()
	{
		// The name of the resource type binds this panel to resource groups.
		super( Type.group, HDUsersAndGroups.RESOURCE.getName(), FIELD_PANEL_KEY, 200 );
	}

	@Override
	public String getEmptyHint()
	{
		return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.notificationsettings.emptyHint" );
	}

	@Override
	public String getDisplayName()
	{
		return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.notificationsettings.name" );
	}
}
