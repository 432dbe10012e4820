/*
 * Answers a client service call asking whether a selected resource has inactive descendant groups.
 * The checks run in order: logged-in user, users-and-groups admin permission, a hash of group
 * type, and an existing group. Each failed check throws a ClientMessageException with a localized
 * message. A group that is not a resource gets false without a query; a resource is asked of the
 * recovery-enabled group manager.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.api.UsersAndGroupsMSG;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;

/**
 * Handler for validating whether a selected resource still has inactive descendants.
 */
public class ResourceHasInactiveDescendantsHandler
		extends ServiceMethod<ResourceHasInactiveDescendantsRequestData, ResourceHasInactiveDescendantsResponseData> {

	@Nonnull
	@Override
	public String getMethodName() {
		// The name under which the client calls this service.
		return "usersandgroupsmanager_resourcehasinactivedescendants";
	}

	@Nonnull
	@Override
	public short getMethodType() {
		return 1;
	}

	@Override
	public ResourceHasInactiveDescendantsResponseData invoke(@Nonnull HttpServletRequest req,
			@Nonnull HttpServletResponse res, ResourceHasInactiveDescendantsRequestData requestData)
			throws ClientMessageException {

		UserManager userManager = UserManager.getInstance();
		UserAccount user = userManager.getCurrentUserAccount();
		if ( user == null ) {
			throw new ClientMessageException( UsersAndGroupsMSG.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
		}

		// Permission is checked before the request data is read, so users without it learn nothing
		// about groups.
		if ( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) ) {
			throw new ClientMessageException( UsersAndGroupsMSG.MSG.getMsg( "usersandgroupsmanager.actionnotallowed" ) );
		}

		Hash hash = requestData.getHash();
		// A missing hash, or a hash of a non-group type, is reported the same way as an unknown
		// group.
		if ( hash == null || hash.getType() != Type.group ) {
			throw new ClientMessageException( UsersAndGroupsMSG.MSG.getMsg( "usersandgroupsmanager.notfound.group" ) );
		}

		UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
		// The group is loaded through the recovery-enabled manager, the same instance that is
		// asked about descendants below.
		UserGroupInfo group = groupManager.getGroup( hash.getId() );
		if ( group == null ) {
			throw new ClientMessageException( UsersAndGroupsMSG.MSG.getMsg( "usersandgroupsmanager.notfound.group" ) );
		}

		// The type is compared by reference with !=, so only the very RESOURCE constant counts as
		// a resource.
		if ( group.getType() != HDUsersAndGroups.RESOURCE ) {
			return new ResourceHasInactiveDescendantsResponseData( false );
		}

		// The descendant lookup is delegated to the group manager, keyed by the group's ID.
		return new ResourceHasInactiveDescendantsResponseData( groupManager.hasInactiveDescendants( group.getID() ) );
	}
}
