package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between lists of permissions and {@link PermissionBitmask} values.
 */
class PermissionBitmask2 {

    /**
     * assign Bitmask value to every (known) permission
     */
    private static Map<Permission, Integer> permissionBits = new HashMap<Permission, Integer>() {{
        // Every value is a distinct power of two, so no two permissions share a bit, and 32 is not
        // assigned. A new entry needs an unused power of two.
        put( HdPermissions.OPTIONS, 1 );
        put( HdPermissions.AUTO_TEXT, 2 );
        put( HdPermissions.ITIL_DEFINITION, 4 );
        put( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, 8 );
        put( HdPermissions.TEMPLATE_DEFINITION, 16 );
        // These entries are looked up by key string. PermissionImplications and
        // PermissionConverter use the same keys, so all three must stay identical.
        put( Permission.valueOfExistingOrCreate( "knowledgeBase" ), 64 );
        put( Permission.valueOfExistingOrCreate( "knowledgeBaseExperts" ), 128 );
        put( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ), 256 );
        put( Permission.valueOfExistingOrCreate( "knowledgeBaseEditDelete" ), 512 );
        put( HdPermissions.REPORTS, 1024 );
        put( HdPermissions.ALL_ACTIONS, 2048 );
        put( HdPermissions.FREE_LINKING, 4096 );
        put( HdPermissions.INVENTORY_READ, 8192 );
        put( HdPermissions.INVENTORY_READ_WRITE, 16384 );
        put( HdPermissions.DISPATCHER, 32768 );
        put( HdPermissions.TICKET_RESOURCES_READ, 65536 );
        put( HdPermissions.TICKET_RESOURCES_READ_WRITE, 131072 );
        put( HdPermissions.ITIL_MANAGEMENT, 262144 );
        put( HdPermissions.ITIL_PROTECTED, 524288 );
    }};

    /**
     * Converts a List of Permissions into the Bitmask equivalent.
     * each Permission sets its bit in the Bitmask.
     * In case of double permission the second Permission has no effect.
     *
     * @param list a list of zero or more known permissions
     * @return Bitmask with all permissions set described by the list
     * @throws IllegalArgumentException if list is null or contains an unknown Permission
     */
    public PermissionBitmask toBitmask( List<Permission> list ) {
        if( list == null ) {
            throw new IllegalArgumentException( "list of permissions must not be null" );
        }
        // A bit is added only when it is not yet set, so the sum equals a bitwise OR. For example,
        // [REPORTS, OPTIONS, REPORTS] gives 1024 + 1 = 1025.
        int value = 0;
        for( Permission permission : list ) {
            checkKnown( permission );
            // The current value is wrapped on each pass so that isSet can test it before the bit
            // is added.
            PermissionBitmask bitmask = new PermissionBitmask( value );
            if( ! isSet( permission, bitmask ) ) {
                value += permissionBits.get( permission );
            }
        }
        return new PermissionBitmask( value );
    }

    /**
     * Converts a Bitmask into the List of Permissions it encodes.
     *
     * @param bitmask a Bitmask with zero or more permissions that are set
     * @return List of Permissions set in the Bitmask
     * @throws IllegalArgumentException if the Bitmask is null
     */
    public List<Permission> toPermissions( PermissionBitmask bitmask ) {
        if( bitmask == null ) {
            throw new IllegalArgumentException( "bitmask must not be null" );
        }
        // This is a shortcut only; the loop would also return an empty list for 0.
        if( bitmask.value() == 0 ) {
            return new ArrayList<>();
        }
        List<Permission> list = new ArrayList<>();
        // The list follows HashMap iteration order, not bit order.
        for( Permission permission : permissionBits.keySet() ) {
            if( isSet( permission, bitmask ) ) {
                list.add( permission );
            }
        }
        return list;
    }

    /**
     * Checks if the given Permission is set in the given Bitmask.
     *
     * @param permission the Permission to check
     * @param bitmask    the Bitmask
     * @return true if the Permission is set in the Bitmask
     * @throws IllegalArgumentException if the Bitmask is null or the Permission is unknown
     */
    public boolean isSet( Permission permission, PermissionBitmask bitmask ) {
        checkKnown( permission );
        if( bitmask == null ) {
            throw new IllegalArgumentException( "bitmask must not be null" );
        }
        int bit = permissionBits.get( permission );
        // This tests a single bit. For example, 1025 has REPORTS (1024) set but not AUTO_TEXT (2).
        return ( bitmask.value() & bit ) == bit;
    }

    /**
     * checks if the Permission is valid, i.e. not null or unknown (not part of the predefined permissions list)
     *
     * @param permission to check
     * @throws IllegalArgumentException if permission invalid
     */
    private void checkKnown( Permission permission ) {
        if( permission == null ) {
            throw new IllegalArgumentException( "list of permissions must not contain null elements" );
        }
        // Unknown permissions throw instead of being skipped, so a conversion never silently drops
        // one.
        if( !permissionBits.containsKey( permission ) ) {
            String message = "list contains unknown permission (key=\"" + permission.getKey()
                + "\", displayName=\"" + permission.getDisplayName() + "\")";
            throw new IllegalArgumentException( message );
        }
    }
}
