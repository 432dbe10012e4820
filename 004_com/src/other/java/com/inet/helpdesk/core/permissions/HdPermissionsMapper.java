/*
 * Turns a user account's helpdesk permissions into one integer. A static, ordered list of partial
 * mappers each asks a permission checker about one or more permissions and returns a fixed number,
 * or 0. userPermissions adds up all of those numbers. The checker is built from a UserAccount
 * through SystemPermissionChecker, or it is injected directly through the package-visible
 * constructor. Each call asks the checker again, so results follow the account's current
 * permissions.
 */
package com.inet.helpdesk.core.permissions;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides functionality to map Permissions from UserAccount to old NetSuiteConstants
 */
public class HdPermissionsMapper
{
    /**
     * Set once by a constructor and never null afterwards, because both constructors reject null.
     */
    private PermissionCheckerWrapper permissionCheckerWrapper;

    /**
     * Shared by all instances and filled in list order when the class is initialised. The values
     * used here occupy distinct bits, so adding the results gives the same number as a bitwise OR.
     */
    private static List<PartialMapper> partialMappers = new ArrayList<PartialMapper>()
    {{
        add( simpleMapper( HdPermissions.OPTIONS, 1 ) );
        add( simpleMapper( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, 8 ) );
        add( simpleMapper( HdPermissions.REPORTS, 16 ) );
        add( simpleMapper( HdPermissions.AUTO_TEXT, 128 ) );
        add( simpleMapper( HdPermissions.ITIL_DEFINITION, 2048 ) );
        add( simpleMapper( HdPermissions.FREE_LINKING, 32768 ) );
        add( simpleMapper( HdPermissions.ALL_ACTIONS, 65536 ) );
        add( simpleMapper( HdPermissions.TEMPLATE_DEFINITION, 262144 ) );

        // inventory
        add( accessChecker -> {
            boolean hasRead = accessChecker.checkAccess( HdPermissions.INVENTORY_READ );
            boolean hasReadAndWrite = accessChecker.checkAccess( HdPermissions.INVENTORY_READ_WRITE );

            // Read-write counts only together with read. Read-write without read gives 0, and read
            // alone gives 260.
            if( hasReadAndWrite && hasRead )
            {
                return 4;
            }
            else if( hasRead )
            {
                return 260;
            }
            return 0;
        } );

        // ticket
        add( accessChecker -> {
            boolean isDispatcher = accessChecker.checkAccess( HdPermissions.DISPATCHER );
            boolean isResourcesRead = accessChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ );
            boolean isResourcesReadAndWrite = accessChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ_WRITE );

            // The branches are exclusive. A dispatcher who also has resources read gets 524800,
            // not 524800 + 1024, because the dispatcher branch is reached only without resources
            // permissions.
            if( isResourcesReadAndWrite && isResourcesRead )
            {
                return 1572864;
            }
            else if( isResourcesRead )
            {
                return 524800;
            }
            else if( isDispatcher )
            {
                return 1024;
            }
            return 0;
        } );

        // We can map multiple permissions to a NetSuiteConstants value.
        add( accessChecker -> {
            // The permissions are looked up by key on every map call and created if they do not
            // exist yet, so this mapper does not depend on another module having registered them
            // first.
            Permission kbPermission = Permission.valueOfExistingOrCreate( "knowledgeBase" );
            Permission cPermission = Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" );
            Permission agPermission = Permission.valueOfExistingOrCreate( "knowledgeBaseExperts" );
            Permission editPermission = Permission.valueOfExistingOrCreate( "knowledgeBaseEditDelete" );

            boolean isBase = accessChecker.checkAccess( kbPermission );
            boolean isAllCustomers = accessChecker.checkAccess( cPermission );
            boolean isAllGroups = accessChecker.checkAccess( agPermission );
            boolean isEditDelete = accessChecker.checkAccess( editPermission );
            // The edit/delete bonus of 64 applies only when base access is present. All three
            // permissions plus edit give 131106 + 64 = 131170, base plus edit gives 66, and edit
            // alone gives 0.
            if( isAllGroups && isAllCustomers && isBase )
            {
                int val = 131106;
                if( isEditDelete )
                {
                    val += 64;
                }
                return val;
            }
            else if( isAllCustomers && isBase )
            {
                int val = 131074;
                if( isEditDelete )
                {
                    val += 64;
                }
                return val;
            }
            else if( isBase )
            {
                int val = 2;
                if( isEditDelete )
                {
                    val += 64;
                }
                return val;
            }
            return 0;
        } );

        // itil
        add( accessChecker -> {
            boolean isManagement = accessChecker.checkAccess( HdPermissions.ITIL_MANAGEMENT );
            boolean isProtected = accessChecker.checkAccess( HdPermissions.ITIL_PROTECTED );
            // As with inventory, the protected permission adds nothing without management. Both
            // give 20480, and management alone gives 16384.
            if( isProtected && isManagement )
            {
                return 20480;
            }
            else if( isManagement )
            {
                return 16384;
            }
            return 0;
        } );
    }};

    /**
     * Constructor
     * 
     * @param userAccount the user that has the permissions on which the permissions are mapped.
     */
    public HdPermissionsMapper( final UserAccount userAccount )
    {
        // Fails fast so the checker below never captures a null account.
        if( userAccount == null )
        {
            throw new IllegalArgumentException( "web user info must not be null" );
        }
        this.permissionCheckerWrapper = new PermissionCheckerWrapper()
        {

            @Override
            public boolean checkAccess( Permission permission )
            {
                // Wraps the single permission in an array, so "any" of one permission means
                // exactly that permission.
                return SystemPermissionChecker.hasAnyPermission( userAccount, new Permission[] { permission } );
            }
        };
    }

    /**
     * Constructor package visible for testing
     * 
     * @param permissionCheckerWrapper a object that checks if the user has or can access the given permission.
     */
    HdPermissionsMapper( PermissionCheckerWrapper permissionCheckerWrapper )
    {
        // Lets tests supply a stub checker instead of a real account.
        if( permissionCheckerWrapper == null )
        {
            throw new IllegalArgumentException( "permission checker wrapper must not be null" );
        }
        this.permissionCheckerWrapper = permissionCheckerWrapper;
    }

    /**
     * Builds a mapper that returns the given value when the user has this one permission, and 0
     * otherwise.
     */
    private static PartialMapper simpleMapper( final Permission permission, final int permissionValue )
    {
        return accessChecker -> {
            if( accessChecker.checkAccess( permission ) )
            {
                return permissionValue;
            }
            return 0;
        };
    }

    /**
     * Maps the permissions of the user to the old permission value
     * 
     * @return the sum of all mapped permission values
     */
    public int userPermissions()
    {
        int userPermissionsAsValue = 0;
        // Every mapper runs, each returning at most one value. For example, only OPTIONS and
        // REPORTS gives 1 + 16 = 17, and no permissions gives 0.
        for( PartialMapper mapper : partialMappers )
        {
            userPermissionsAsValue += mapper.map( permissionCheckerWrapper );
        }
        return userPermissionsAsValue;
    }

    public boolean isDispatcher()
    {
        // Asks directly for DISPATCHER, so the result is true even when the ticket mapper reported
        // a resources value instead of 1024.
        return permissionCheckerWrapper.checkAccess( HdPermissions.DISPATCHER );
    }

    /**
     * Each implementation returns its contribution to the summed value, with 0 meaning no
     * contribution.
     */
    private interface PartialMapper
    {
        int map( PermissionCheckerWrapper accessChecker );
    }

    /**
     * Wrapper for the SystemPermissionChecker
     */
    public interface PermissionCheckerWrapper
    {
        /**
         * Checks whether the current UserAccount has access to the given {@link Permission}.
         *
         * @param permission the requested permission
         * @return true = access / false no access
         */
        boolean checkAccess( Permission permission );
    }
}
