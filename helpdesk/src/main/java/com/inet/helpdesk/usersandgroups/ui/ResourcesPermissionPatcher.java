/*
 * Filters the permissions offered on the resource permissions panel by removing the dispatcher
 * permission and both ticket resource permissions. Saving leaves the active keys as they are.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.PermissionsResourcesGroupFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Help Desk resource permissions.
 *
 */
public class ResourcesPermissionPatcher implements PermissionPatcher
{
	/**
	 * The hidden keys are collected once, when the class loads, in an anonymous set subclass whose
	 * initializer block adds the three keys.
	 */
	private static final HashSet<String> HIDDEN_RESOURCE_PERMISSIONS = new HashSet<>()
	{
		{
			add( HdPermissions.DISPATCHER.getKey() );
			add( HdPermissions.TICKET_RESOURCES_READ.getKey() );
			add( HdPermissions.TICKET_RESOURCES_READ_WRITE.getKey() );
		}
	};

	@Override
	public void patchGetFields( ArrayList<PermissionDescription> avaliablePermissions, ArrayList<String> activePermissionKeys  )
	{
		// Entries are removed by key, in place, from the caller's list. The active permission keys
		// are not touched.
		avaliablePermissions.removeIf( p ->
		{
			return HIDDEN_RESOURCE_PERMISSIONS.contains( p.getKey() );
		} );
	}

	/**
	 * Saving applies no changes, so the active keys pass through unchanged.
	 */
	@Override
	public void patchSaveFields( ArrayList<String> activePermissionKeys )
	{
	}

	@Override
	public String getGroupKey()
	{
		return PermissionsResourcesGroupFieldPanelDefinition.FIELD_PANEL_KEY;
	}
}
