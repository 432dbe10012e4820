/*
 * Deactivates a resource group through the recovery-enabled help desk group manager. If the
 * request data carries a non-empty "targetid", the resource is deactivated and its tickets are
 * moved to that target; otherwise it is deactivated plainly.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.GroupDeactivationHandler;

import java.util.HashMap;

/**
 * Handles resource groups which are to be deactivated.
 */
public class ResourceGroupDeactivationHandler implements GroupDeactivationHandler {

	@Override
	public void performDeactivation(UserGroupInfo group, HashMap<String, String> data) {
		// The cast requires the recovery-enabled instance to be a HelpDeskUserGroupManager; any
		// other type throws ClassCastException.
		HelpDeskUserGroupManager mgr = (HelpDeskUserGroupManager) HelpDeskUserGroupManager.getRecoveryEnabledInstance();

		GUID targetId = null;
		// Null data or a missing or empty "targetid" leaves the target null, which selects plain
		// deactivation.
		if ( data != null ) {
			String targetIDStr = data.get( "targetid" );
			if ( !StringFunctions.isEmpty( targetIDStr ) ) {
				targetId = GUID.valueOf( targetIDStr );
			}
		}

		if ( targetId != null ) {
			mgr.deactivateResourceAndMoveTickets( group.getID(), targetId );
		} else {
			// no target resource given, so deactivate it as usual
			mgr.deactivateGroup( group.getID(), false );
		}
	}

	@Override
	public GroupType getGroupType() {
		// Ties this handler to resource groups only.
		return HDUsersAndGroups.RESOURCE;
	}

}
