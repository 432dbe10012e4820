/*
 * Deletes a resource group through the recovery-enabled help desk group manager. The target ID is
 * taken from "targetid", or from "targetGroupId" when the first is empty. A target equal to the
 * group itself is refused. A resource that still has tickets and no target is refused with a
 * localized DeletionConflictException. Otherwise the resource is deleted and its tickets moved, or
 * deleted plainly when there is no target.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;

import java.util.HashMap;

/**
 * Handles resource groups which are to be deleted.
 */
public class ResourceGroupDeletionHandler implements GroupDeletionHandler {

	@Override
	public void performDeletion(UserGroupInfo group, HashMap<String, String> data) {
		HelpDeskUserGroupManager mgr = (HelpDeskUserGroupManager) HelpDeskUserGroupManager.getRecoveryEnabledInstance();

		GUID targetId = null;
		if ( data != null ) {
			String targetIDStr = data.get( "targetid" );
			// "targetid" wins whenever it is non-empty; "targetGroupId" is read only as a
			// fallback.
			if ( StringFunctions.isEmpty( targetIDStr ) ) {
				// fall back to the alternative key for the target
				targetIDStr = data.get( "targetGroupId" );
			}

			if ( !StringFunctions.isEmpty( targetIDStr ) ) {
				targetId = GUID.valueOf( targetIDStr );
			}
		}

		// Checked before anything is changed, so a self-target fails without side effects.
		if ( targetId != null && group.getID().equals( targetId ) ) {
			throw new IllegalArgumentException( "A resource cannot be moved to itself before deletion." );
		}

		IHelpDeskUserGroupManager hdMgr = mgr;
		// The conflict is raised before any deletion, so a resource that still has tickets is left
		// untouched when no target is given.
		if ( hdMgr.resourceHasTickets( group.getID() ) && targetId == null ) {
			throw new GroupDeletionHandler.DeletionConflictException(
					HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.delete.ticketsremaining" ) );
		}

		if ( targetId != null ) {
			// With a target, this path is taken even when the resource has no tickets.
			hdMgr.deleteResourceAndMoveTickets( group.getID(), targetId );
		} else {
			// no tickets attached to resource, so we can delete it as usual
			mgr.deleteGroup( group.getID() );
		}
	}

	@Override
	public GroupType getGroupType() {
		return HDUsersAndGroups.RESOURCE;
	}

}
