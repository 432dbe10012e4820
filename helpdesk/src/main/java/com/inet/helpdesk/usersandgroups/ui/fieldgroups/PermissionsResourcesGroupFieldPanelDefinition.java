/*
 * Defines the permissions panel for resource groups. It takes its texts from the general users and
 * groups bundle rather than the help desk one, is offered only while system permissions are
 * enabled, and links to the permissions help topic.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * Definition of the permission field panel in the case of a resource.
 *
 */
public class PermissionsResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{

	/**
	 * The resource permission patcher returns this value as its group key, which ties its
	 * filtering to this panel.
	 */
	public static String FIELD_PANEL_KEY = "resource.permissions";

	/**
	 * Creates a new instance.
	 */
	public PermissionsResourcesGroupFieldPanelDefinition()
	{
		super( Type.group, HDUsersAndGroups.RESOURCE.getName(), FIELD_PANEL_KEY, 200 );
	}

	@Override
	public String getEmptyHint()
	{
		return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.permissions.emptyHint" );
	}

	@Override
	public String getDisplayName()
	{
		return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.permissions.name" );
	}

	/**
	 * Checked on each call, so the panel follows the current state of the system permissions
	 * setting.
	 */
	@Override
	public boolean isAvailable()
	{
		return SystemPermissionChecker.isSystemPermissionsEnabled();
	}

	@Override
	public String getHelpKey()
	{
		return "permissions";
	}

}
