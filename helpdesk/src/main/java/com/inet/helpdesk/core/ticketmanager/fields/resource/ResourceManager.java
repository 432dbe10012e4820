/*
 * Presents help desk resources, which are stored as user groups of type RESOURCE, through the
 * generic field manager API. Reads turn a UserGroupInfo into a ResourceVO and resolve the parent
 * group's GUID to its numeric resource id. Updates turn the VO back into MutableUserGroupData and
 * then apply data, name, parent and deactivation changes in separate calls; adding is refused.
 * Data change listeners are wrapped in an EventProxy registered with UserGroupManager, and the
 * listeners map keeps each wrapper so it can be unregistered later. Icons are chosen by avatar and
 * by the current user's permissions, and two methods list the resources a user may access.
 */
package com.inet.helpdesk.core.ticketmanager.fields.resource;

import static com.inet.helpdesk.usersandgroups.HDUsersAndGroups.RESOURCE;
import static com.inet.helpdesk.usersandgroups.HDUsersAndGroups.RES_FIELD_EMAIL;
import static com.inet.helpdesk.usersandgroups.HDUsersAndGroups.RES_FIELD_ESC_RES_ID;
import static com.inet.helpdesk.usersandgroups.HDUsersAndGroups.RES_FIELD_HOURLY_RATE;
import static com.inet.helpdesk.usersandgroups.HDUsersAndGroups.RES_FIELD_ID;
import static com.inet.helpdesk.usersandgroups.HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS;
import static com.inet.helpdesk.usersandgroups.HDUsersAndGroups.RES_FIELD_PARENT_ID;
import static com.inet.helpdesk.usersandgroups.HDUsersAndGroups.RES_FIELD_SETTINGS;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.image.GroupAvatar;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

@SuppressWarnings("deprecation")
@Deprecated // このマネージャではなく、UserAndGroupsManager のAPI を使用して、リソースを扱う。
public class ResourceManager extends GenericFieldsManager<ResourceVO> {

    /**
     * Eagerly created single instance handed out by getInstance; the constructor is private.
     */
    private static ResourceManager manager = new ResourceManager();

    /**
     * Keep all registered listeners so we can find the wrapper we made around the listener to unregister them if
     * necessary
     */
    private Map<DataChangeListener, EventProxy> listeners = new HashMap<>();

    private ResourceManager() {
        // The table name goes to the base class, but the overridden reads and writes below use
        // UserGroupManager instead.
        super(ResourceVO.class, "tblRessourcen");
    }

    public static ResourceManager getInstance() {
        return manager;
    }

    @Override
    public int add(ResourceVO vo) throws SQLException
    {
        // Always throws, whatever the argument.
        throw new IllegalStateException("ResourceManager.add() is not supported. Use the UserAndGroupsManager-API to create resources.");
    }

    /**
     * Add a data change listener for this cached manager.
     * @param listener the listener
     */
    @Override
    public void addDataChangeListener(DataChangeListener listener)
    {
        // Each call creates a new wrapper; adding the same listener twice registers two wrappers,
        // while the map keeps only the second.
        EventProxy wrapper = new EventProxy(listener);
        UserGroupManager.getInstance().registerListener(wrapper);
        listeners.put(listener, wrapper);
    }

    /**
     * Remove a data change listener for this cached manager.
     * @param listener the listener
     */
    @Override
    public void removeDataChangeListener(DataChangeListener listener)
    {
        EventProxy wrapper = listeners.remove(listener);
        // Listeners that were never added, or were already removed, are ignored.
        if(wrapper == null) return;
        UserGroupManager.getInstance().unregisterListener(wrapper);
    }

    @Override
    public ResourceVO get(int id)
    {
        // No cache is consulted; each call asks HDUsersAndGroups for the group, and an unknown id
        // gives null.
        return groupToVO(HDUsersAndGroups.getResource(id));
    }

    private static ResourceVO groupToVO(UserGroupInfo resource)
    {
        if(resource == null) return null;
        // Unboxing needs the id attribute to be set; a null value here throws
        // NullPointerException.
        int id = (Integer)resource.getValue(RES_FIELD_ID);
        String name = resource.getName();
        GUID parentGUID = resource.getParentID();
        // Stays 0 when the group has no parent or the parent group cannot be found.
        int parentResourceID = 0;
        if( parentGUID != null )
        {
            UserGroupInfo parentResource = UserGroupManager.getInstance().getGroup(parentGUID);
            if( parentResource != null )
            {
                parentResourceID = getInt( parentResource.getValue( RES_FIELD_ID ) );
            }
        }
        String email = resource.getValue(RES_FIELD_EMAIL);
        // Missing numeric attributes become 0 through the helpers below.
        int escalationResourceID = getInt(resource.getValue(RES_FIELD_ESC_RES_ID));
        double hourlyRate = getDouble(resource.getValue(RES_FIELD_HOURLY_RATE));
        int message = getInt(resource.getValue(RES_FIELD_NOTIF_SETTINGS));
        long permissions = getLong(resource.getValue(RES_FIELD_SETTINGS));
        // Deactivated groups are reported as deleted entries.
        boolean deleted = !resource.isActive();
        return new ResourceVO(id, name, parentResourceID, email, escalationResourceID, hourlyRate, message, permissions, deleted);
    }

    private static int getInt(Number value)
    {
        return value != null ? value.intValue() : 0;
    }

    private static long getLong(Number value)
    {
        return value != null ? value.longValue() : 0;
    }

    private static double getDouble(Number value)
    {
        return value != null ? value.doubleValue() : 0;
    }

    private MutableUserGroupData voToGroupData(ResourceVO resource)
    {
        MutableUserGroupData data = new MutableUserGroupData();
        data.put(RES_FIELD_EMAIL, resource.getEmail());
        data.put(RES_FIELD_ESC_RES_ID, resource.getEscalationID());
        data.put(RES_FIELD_HOURLY_RATE, resource.getHourlyRate());
        data.put(RES_FIELD_ID, resource.getId());
        data.put(RES_FIELD_NOTIF_SETTINGS, resource.getMsg());
        data.put(RES_FIELD_PARENT_ID, resource.getParentID());
        // Permission flags are narrowed from long to int, which keeps only the low 32 bits.
        data.put(RES_FIELD_SETTINGS, (int)resource.getPermissionFlags());
        return data;
    }

    @Override
    public List<ResourceVO> getAll(boolean validOnly)
    {
        UserGroupManager um = UserGroupManager.getInstance();
        // validOnly reads only active groups; false also includes deactivated ones, which become
        // deleted VOs.
        Set<UserGroupInfo> resources = validOnly ? um.getGroups( RESOURCE ) : um.getGroupsIncludingDeactivated( RESOURCE );
        return resources.stream().map(ResourceManager::groupToVO).collect( Collectors.toList() );
    }

    @Override
    public Map<Integer, String> getAllAttributeDisplayNames(boolean onlyActiveEntries) {
        UserGroupManager um = UserGroupManager.getInstance();
        Set<UserGroupInfo> resources = onlyActiveEntries ? um.getGroups( RESOURCE ) : um.getGroupsIncludingDeactivated( RESOURCE );
        // Keys come from the resource id attribute, and toMap throws IllegalStateException on
        // duplicate ids; null names become empty strings because toMap rejects null values.
        return resources.stream().collect(Collectors.toMap(r -> r.getValue(RES_FIELD_ID), r -> r.getName() == null ? "" : r.getName()));
    }


    @Override
    public ResourceVO remove(int id) throws SQLException
    {
        // The group is looked up before deleting so the removed entry can be returned; an unknown
        // id deletes nothing and returns null.
        UserGroupInfo resource = HDUsersAndGroups.getResource(id);
        if(resource != null)
        {
            UserGroupManager.getInstance().deleteGroup(resource.getID());
        }
        // The VO is built from the info fetched before the delete call.
        return groupToVO( resource );
    }

    @Override
    public void update(ResourceVO vo) throws SQLException
    {
        UserGroupInfo resource = HDUsersAndGroups.getResource(vo.getId());
        if( resource == null )
        {
            throw new IllegalArgumentException("Cannot update entry ID " + vo.getId() + " since there is no such entry in the database");
        }
        MutableUserGroupData groupData = voToGroupData(vo);
        // Can't change ID or parent
        groupData.remove( RES_FIELD_ID );
        groupData.remove( RES_FIELD_PARENT_ID );

        UserGroupManager ugm = UserGroupManager.getInstance();
        // Attributes are written first; name, parent and activation then follow, each by its own
        // call and only when it differs.
        ugm.updateGroupData(resource.getID(), groupData);

        // Compares against the group's display name; a null VO name throws here.
        if(!vo.getDisplayValue().equals(resource.getDisplayName()))
        {
            ugm.renameGroup(resource.getID(), vo.getDisplayValue());
        }

        GUID currentParent = resource.getParentID();
        GUID voParent = null;
        // A parent id of 0 or below, or one with no matching group, leaves voParent null and so
        // detaches the group from its parent.
        if(vo.getParentID() > 0)
        {
            UserGroupInfo parent = HDUsersAndGroups.getResource(vo.getParentID());
            if(parent != null) voParent = parent.getID();
        }

        // Null-safe GUID comparison, so setParentGroup runs only when the parent really changes,
        // including changes to or from no parent.
        if(currentParent != null ? !currentParent.equals(voParent) : voParent != null)
        {
            ugm.setParentGroup(resource.getID(), voParent);
        }

        // Only deactivation is applied; clearing the deleted flag on a deactivated group does not
        // reactivate it.
        if(resource.isActive() && vo.isDeleted())
        {
            ugm.deactivateGroup(resource.getID(), false);
        }
    }

    @Override
    public URL getIcon(int id, int size)
    {
        // The cast requires the installed UserGroupManager to implement IHelpDeskUserGroupManager.
        IHelpDeskUserGroupManager groupManager = (IHelpDeskUserGroupManager)UserGroupManager.getInstance();
        UserGroupInfo ressourceGroup = groupManager.getUserGroupInfoForResourceId(id);

        String resourceIconKey = HDUsersAndGroups.getResourceIconKeyWithAvatar(ressourceGroup);
        // An uploaded group avatar takes precedence; if fetching its URL throws IOException, the
        // static icons below are used.
        if(resourceIconKey.startsWith("avatar:") && GroupAvatar.hasAvatar(ressourceGroup))
        {
            try
            {
                return GroupAvatar.getAvatarURL(ressourceGroup);
            } catch (IOException ignore) {
            }
        }

        String iconName;
        // With no group for this id, the delete icon is shown.
        if(ressourceGroup == null)
        {
            iconName = "delete_16.gif";
        }
        else
        {
            // Global read-write permission gets the full icon without a per-resource check.
            // Otherwise, write permission in the resource gives the full icon and read permission
            // the read-only icon. Anything else gets the foreign icon.
            if(SystemPermissionChecker.checkAccess(HdPermissions.TICKET_RESOURCES_READ_WRITE))
            {
                iconName = "resources_16.gif";
            }
            else
            {
                if(HDUsersAndGroups.hasWritePermissionInResource(UserManager.getInstance().getCurrentUserAccountID(), ressourceGroup))
                {
                    iconName = "resources_16.gif";
                }
                else if(HDUsersAndGroups.hasReadPermissionInResource(UserManager.getInstance().getCurrentUserAccountID(), ressourceGroup))
                {
                    iconName = "resources_read_16.gif";
                }
                else
                {
                    iconName = "resource_forign_16.gif";
                }
            }
        }
        return resolveImageURL( iconName, size );
    }

    /**
     * 指定されたユーザーがアクセスできるリソースのIDを返す。
     * ユーザーが null の場合は空の配列を返す。
     * @param checkReadWriteAllPermissions true の場合、ユーザーが {@link HdPermissions#TICKET_RESOURCES_READ}もしくは {@link HdPermissions#TICKET_RESOURCES_READ_WRITE} を持っていれば、null を返す。
     */
    public int[] getResources(UserAccount userAccount, boolean checkReadWriteAllPermissions)
    {
        // A null user gets an empty array, while a user with global resource read permission gets
        // null, so callers must tell the two apart.
        if( userAccount == null )
        {
            return new int[0];
        }
        if( checkReadWriteAllPermissions &&
                SystemPermissionChecker.hasAnyPermission(userAccount, HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE))
        {
            return null;
        }

        // Deactivated resource groups are included, so their ids can appear in the result.
        Set<UserGroupInfo> allRessourceGroups = UserGroupManager.getInstance().getGroupsIncludingDeactivated( RESOURCE );
        return allRessourceGroups.stream()
                .filter( r -> HDUsersAndGroups.hasAccessInResource( userAccount.getID(), r ) )
                .mapToInt( r -> (int)r.getValue( RES_FIELD_ID ) )
                .toArray();
    }

    /**
     * 指定されたユーザーがアクセスできるリソースのGUIDを返す。
     * ユーザーが null の場合は空の配列を返す。
     * @param checkReadWriteAllPermissions true の場合、ユーザーが {@link HdPermissions#TICKET_RESOURCES_READ}もしくは {@link HdPermissions#TICKET_RESOURCES_READ_WRITE} を持っていれば、null を返す
     */
    public GUID[] getResourceUUIDs(UserAccount userAccount, boolean checkReadWriteAllPermissions)
    {
        if( userAccount == null )
        {
            return new GUID[0];
        }
        if( checkReadWriteAllPermissions &&
                SystemPermissionChecker.hasAnyPermission(userAccount, HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE) )
        {
            return null;
        }
        // Same filter as getResources, but it returns group GUIDs instead of numeric ids.
        Set<UserGroupInfo> allRessourceGroups = UserGroupManager.getInstance().getGroupsIncludingDeactivated( RESOURCE );
        return allRessourceGroups.stream()
                .filter( r -> HDUsersAndGroups.hasAccessInResource( userAccount.getID(), r ) )
                .map( UserGroupInfo::getID )
                .toArray( GUID[]::new );
    }

    /**
     * Event proxy class. If we registered the DataChangeListener directly the ResourceManager would become a
     * UserGroupListener and get all events. We should only be called for resource changes
     */
    private static class EventProxy implements UserGroupEventListener
    {
        private DataChangeListener forwardTo;

        public EventProxy(DataChangeListener forwardTo){
            this.forwardTo = forwardTo;
        }

        private void checkNotification(UserGroupInfo groupInfo)
        {
            // Only resource-type groups trigger cacheUpdated, and the listener is not told which
            // event occurred.
            if(groupInfo.getType() == RESOURCE)
                forwardTo.cacheUpdated();
        }

        @Override
        public void groupCreated(@Nonnull UserGroupInfo groupInfo)
        {
            // Every event method below funnels into the same type check.
            checkNotification(groupInfo);
        }

        @Override
        public void groupRenamed(@Nonnull String previousGroupName, @Nonnull UserGroupInfo groupInfo)
        {
            checkNotification(groupInfo);
        }

        @Override
        public void groupParentChanged(@Nonnull UserGroupInfo groupInfo)
        {
            checkNotification(groupInfo);
        }

        @Override
        public void groupDataUpdated(@Nonnull UserGroupInfo groupInfo)
        {
            checkNotification(groupInfo);
        }

        @Override
        public void groupMembersUpdated(@Nonnull UserGroupInfo groupInfo, @Nonnull Map<GUID, Set<MembershipType>> addedMemberships, @Nonnull Map<GUID, Set<MembershipType>> removedMemberships)
        {
            checkNotification(groupInfo);
        }

        @Override
        public void groupDeleted(@Nonnull UserGroupInfo groupInfo)
        {
            checkNotification(groupInfo);
        }

        @Override
        public void groupDeactivated(@Nonnull UserGroupInfo groupInfo)
        {
            checkNotification(groupInfo);
        }

        @Override
        public void groupReactivated(@Nonnull UserGroupInfo groupInfo)
        {
            checkNotification(groupInfo);
        }
    }

}
