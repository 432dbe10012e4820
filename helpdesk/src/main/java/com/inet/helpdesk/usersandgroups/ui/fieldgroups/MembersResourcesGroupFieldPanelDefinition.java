/*
 * Defines the members panel shown for resource groups, registered under resource.members and
 * passing 200 to the base definition. It takes its name and empty hint from the help desk message
 * bundle.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * The definition for the members field panel in the case of a resource.
 *
 */
public class MembersResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{

	/**
	 * Public so that other classes can refer to this panel by its key.
	 */
	public static final String FIELD_PANEL_KEY = "resource.members";

	/**
	 * The resource group type, whose name ties this panel to resource groups.
	 */
	private static final GroupType FIELD_GROUP_TYPE = HDUsersAndGroups.RESOURCE;

	/**
	 * Creates a new instance.
	 */
	public MembersResourcesGroupFieldPanelDefinition()
	{
		super( Type.group, FIELD_GROUP_TYPE.getName(), FIELD_PANEL_KEY, 200 );
	}

	@Override
	public String getEmptyHint()
	{
		return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.members.emptyHint" );
	}

	@Override
	public String getDisplayName()
	{
		return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.members.name" );
	}
}
