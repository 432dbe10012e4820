/*
 * Answers a client service call with the resources the current user may see, each flagged readable
 * and writable and ordered as a tree. invoke filters the active resource groups by system and
 * per-resource permissions into ResourceEntry objects keyed by ID. createResponseData links each
 * entry to its visible parent and sorts siblings by the client locale's collation of display name,
 * then by ID. appendResource then walks depth-first and emits flat rows carrying their depth.
 * Entries caught in a parent cycle are never reached from a root, so they are emitted afterwards
 * as extra top-level rows.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Handler for returning user resources with read / write access information.
 */
public class HasWritableResourcesHandler extends ServiceMethod<Void, HasWritableResourcesResponseData> {

	@Nonnull
	@Override
	public String getMethodName() {
		// The name under which the client calls this service.
		return "usersandgroupsmanager_haswritableresources";
	}

	@Nonnull
	@Override
	public short getMethodType() {
		return 1;
	}

	@Nonnull
	@Override
	public HasWritableResourcesResponseData invoke(@Nonnull HttpServletRequest request,
			@Nonnull HttpServletResponse response, Void input) {

		UserManager userManager = UserManager.getInstance();
		UserAccount user = userManager.getCurrentUserAccount();
		// With no logged-in user, an empty resource list is returned instead of an error.
		if ( user == null ) {
			return new HasWritableResourcesResponseData( Collections.emptyList() );
		}

		// Either the read or the read-write system permission lets the user see every resource.
		// Only read-write makes every resource writable.
		boolean readAllResources = SystemPermissionChecker.hasAnyPermission( user,
				new Permission[]{ HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE } );
		boolean writeAllResources = SystemPermissionChecker.hasAnyPermission( user, HdPermissions.TICKET_RESOURCES_READ_WRITE );

		Collection<UserGroupInfo> allResources = UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE );
		Map<GUID, ResourceEntry> visibleResources = new HashMap<>();

		for ( UserGroupInfo resource : allResources ) {
			// Inactive groups and groups whose type is not resource are skipped, so they never
			// appear in the tree.
			if ( !resource.isActive() || !HDUsersAndGroups.RESOURCE.equals( resource.getType() ) ) {
				continue;
			}

			// Write access implies read access. For example, with no system permission but write
			// permission in resource R, R is writable and therefore readable without the access
			// check.
			boolean writableResource = writeAllResources || HDUsersAndGroups.hasWritePermissionInResource( user.getID(), resource );
			boolean readableResource = writableResource || readAllResources || HDUsersAndGroups.hasAccessInResource( user.getID(), resource );
			if ( readableResource ) {
				visibleResources.put( resource.getID(), new ResourceEntry( resource, readableResource, writableResource ) );
			}
		}

		return new HasWritableResourcesResponseData( createResponseData( visibleResources.values() ) );
	}

	private static Collection<HasWritableResourcesResponseData.ResourceData> createResponseData(
			Collection<ResourceEntry> visibleResources) {
		// Sorting follows the locale the client sent for this thread, so the order of names can
		// differ between users.
		Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
		Comparator<ResourceEntry> comparator = ( l, r ) -> {
			int result = collator.compare( l.resource.getDisplayName(), r.resource.getDisplayName() );
			if ( result != 0 ) {
				return result;
			}
			// Falling back to the ID string keeps resources with equal display names in a fixed
			// order.
			return l.resource.getID().toString().compareTo( r.resource.getID().toString() );
		};

		Map<GUID, ResourceEntry> visibleResourcesByID = new HashMap<>();
		for ( ResourceEntry entry : visibleResources ) {
			visibleResourcesByID.put( entry.resource.getID(), entry );
		}

		List<ResourceEntry> roots = new ArrayList<>();
		Map<GUID, List<ResourceEntry>> children = new HashMap<>();
		for ( ResourceEntry entry : visibleResources ) {
			// A missing parent ID, a parent that is not visible, or a resource naming itself as
			// parent makes the entry a root. So a child of a hidden resource shows at depth 0.
			ResourceEntry parent = entry.resource.getParentID() == null ? null : visibleResourcesByID.get( entry.resource.getParentID() );
			if ( parent == null || parent.resource.getID().equals( entry.resource.getID() ) ) {
				roots.add( entry );
				continue;
			}

			entry.parent = parent;
			// Children are grouped under their parent's ID so appendResource can descend from each
			// emitted row.
			children.computeIfAbsent( parent.resource.getID(), key -> new ArrayList<>() ).add( entry );
		}

		roots.sort( comparator );
		for ( List<ResourceEntry> siblings : children.values() ) {
			siblings.sort( comparator );
		}

		List<HasWritableResourcesResponseData.ResourceData> sortedResources = new ArrayList<>();
		Set<GUID> processedResources = new HashSet<>();
		for ( ResourceEntry root : roots ) {
			appendResource( root, 0, children, comparator, processedResources, sortedResources );
		}

		// Every visible entry either is a root or has a visible parent. Entries still unprocessed
		// here therefore lie in or below a cycle of parent links.
		List<ResourceEntry> remainingResources = new ArrayList<>();
		for ( ResourceEntry entry : visibleResources ) {
			if ( !processedResources.contains( entry.resource.getID() ) ) {
				remainingResources.add( entry );
			}
		}
		remainingResources.sort( comparator );
		for ( ResourceEntry entry : remainingResources ) {
			// Clearing the parent makes this leftover entry a top-level row with no parent ID. The
			// rest of its cycle is then emitted beneath it by the recursion.
			entry.parent = null;
			appendResource( entry, 0, children, comparator, processedResources, sortedResources );
		}

		return sortedResources;
	}

	private static void appendResource(ResourceEntry entry, int depth,
			Map<GUID, List<ResourceEntry>> children, Comparator<ResourceEntry> comparator, Set<GUID> processedResources,
			List<HasWritableResourcesResponseData.ResourceData> result) {
		// Set.add returns false for an ID already seen. This stops endless recursion around a
		// parent cycle and prevents duplicate rows.
		if ( !processedResources.add( entry.resource.getID() ) ) {
			return;
		}

		// A resource without a status text is sent with an empty string rather than null.
		String statusText = (String)entry.resource.getValue( HDUsersAndGroups.RES_FIELD_STATUS_TEXT );
		if ( statusText == null ) {
			statusText = "";
		}

		result.add( new HasWritableResourcesResponseData.ResourceData(
				entry.resource.getID().toString(),
				entry.parent == null ? null : entry.parent.resource.getID().toString(),
				entry.resource.getDisplayName(),
				statusText,
				entry.readable,
				entry.writable,
				depth ) );

		List<ResourceEntry> childList = children.get( entry.resource.getID() );
		if ( childList == null ) {
			return;
		}

		childList.sort( comparator );
		for ( ResourceEntry child : childList ) {
			// Children get one more level than their parent: a root has depth 0, its child 1, its
			// grandchild 2.
			appendResource( child, depth + 1, children, comparator, processedResources, result );
		}
	}

	/**
	 * One visible resource with its computed access flags. parent is not final because it is set
	 * while linking the tree and may be cleared for entries in a cycle.
	 */
	private static final class ResourceEntry {

		private final UserGroupInfo resource;
		private final boolean readable;
		private final boolean writable;
		private ResourceEntry parent;

		private ResourceEntry(UserGroupInfo resource, boolean readable, boolean writable) {
			this.resource = resource;
			this.readable = readable;
			this.writable = writable;
		}
	}
}
