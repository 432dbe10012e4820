/*
 * Deletes a resource through the help desk group manager. If the deletion properties carry a
 * target resource id under the key targetid, the resource's tickets are moved to that resource;
 * otherwise the resource is deleted outright. It reports the resource group type as the type it
 * handles.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;

import java.util.HashMap;

/**
 * Implement deletion of resources (they are deleted like groups)
 *
 */
public class ResourceGroupDeletionHandler implements GroupDeletionHandler
{
	@Override
	public void performDeletion( UserGroupInfo group, HashMap<String, String> properties )
	{
		// The recovery enabled manager is cast to the help desk manager type, which offers the
		// deletion that moves tickets.
		HelpDeskUserGroupManager groupManager = (HelpDeskUserGroupManager)HelpDeskUserGroupManager.getRecoveryEnabledInstance();

		// A null map, a missing key or an empty id all leave the target null and lead to a plain
		// group deletion. A non-empty id is parsed with GUID.valueOf.
		GUID targetResourceId = null;
		if( properties != null )
		{
			String targetId = properties.get( "targetid" );
			if( !StringFunctions.isEmpty( targetId ) )
			{
				targetResourceId = GUID.valueOf( targetId );
			}
		}

		if( targetResourceId != null )
		{
			groupManager.deleteResourceAndMoveTickets( group.getID(), targetResourceId );
		}
		else
		{
			groupManager.deleteGroup( group.getID() );
		}

	}

	@Override
	public GroupType getGroupType()
	{
		return HDUsersAndGroups.RESOURCE;
	}
}
