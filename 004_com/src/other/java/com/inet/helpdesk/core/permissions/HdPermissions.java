package com.inet.helpdesk.core.permissions;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * All Permissions for Helpdesk
 */
@InternalApi
public class HdPermissions
{
    // --- Categories ---
    private static final String CATEGORY_TICKET = "ticket";
    private static final String CATEGORY_ITIL = "itil";
    private static final String CATEGORY_INVENTORY = "inventory";

    /**
     * Guards only the reset of the cache in addFreePermission; getNamedUserLicensePermissions
     * reads and fills the cache without taking this lock.
     */
    private static final Object namedUserPermissionsMonitor = new Object();

    /**
     * Static initializers run in textual order, so these categories exist before the constants
     * below register permissions under "ticket", "itil" and "inventory". The permission sort ids
     * sit inside each category's range, e.g. ticket 1100 to 1400 after 1000.
     */
    static
    {
        Permission.createCategory( CATEGORY_TICKET, 1000, HdPermissions.class );
        Permission.createCategory( CATEGORY_ITIL, 3000, HdPermissions.class );
        Permission.createCategory( CATEGORY_INVENTORY, 4000, HdPermissions.class );
    }

    /**
     * Orders by category display name, then by permission display name, both ignoring case.
     */
    public static final Comparator<Permission> PERMISSION_COMPARATOR = new Comparator<Permission>()
    {
        @Override
        public int compare( Permission o1, Permission o2 )
        {
            int val = o1.getCategoryDisplayName().compareToIgnoreCase( o2.getCategoryDisplayName() );
            if( val != 0 )
            {
                return val;
            }
            return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
        }
    };

    /**
     * Must stay declared above the permission constants: add(..., true) calls addFreePermission
     * during class initialization, and a list declared later would still be null there.
     */
    private static ArrayList<Permission> freePermissions = new ArrayList<>();

    // --- Administration Management Permissions ---

    /**
     * Permission to edit the global options, hours, user imports and other permissions connected to helpdesk
     */
    public static final Permission OPTIONS = add( "options", 6100, "administration", false );

    /**
     * Permission to edit the global autotexts and their permissions
     */
    public static final Permission AUTO_TEXT = add( "autoText", 6200, "administration", false );

    /**
     * Permission to modify the definition of the itil object model
     */
    public static final Permission ITIL_DEFINITION = add( "itilDefinition", 3200, "itil", false );

    /**
     * Permission to edit email templates
     */
    public static final Permission TEMPLATE_DEFINITION = add( "templateDefinition", 6300, "administration", false );

    // --- Reports ---

    /**
     * Permission to access the reports and to view or modify users own reports (user related and customer related are
     * all possible)
     */
    public static final Permission REPORTS = add( "reports", 5100, "reports", false );

    // --- Ticket Management ---

    /**
     * Permission that enables the use of all possible agent actions.
     */
    public static final Permission ALL_ACTIONS = add( "allActions", 1400, "ticket", true );

    /**
     * Allows to use the free linking
     */
    public static final Permission FREE_LINKING = add( "freeLinking", 1300, "ticket", true );

    /**
     * Permission to access i-net Inventory. Without this users in i-net Inventory will have no access at all.
     */
    public static final Permission INVENTORY_READ = add( "inventoryRead", 4100, "inventory", false );

    /**
     * Permission to change every link and/or every computer (so to delete them too). Child of 'INVENTORY_READ'.
     */
    public static final Permission INVENTORY_READ_WRITE =
        add( "inventoryReadWrite", 4150, "inventory", INVENTORY_READ.getKey(), false );

    /**
     * Permission that allows access to the dispatching.
     */
    public static final Permission DISPATCHER = add( "dispatcher", 1100, "ticket", false );

    /**
     * Permission that adds the possibility to view the resources of a ticket.
     */
    public static final Permission TICKET_RESOURCES_READ = add( "ticketResourcesRead", 1200, "ticket", false );

    /**
     * Permission that adds the possibility to change the resources of a ticket.
     */
    public static final Permission TICKET_RESOURCES_READ_WRITE =
        add( "ticketResourcesReadWrite", 1250, "ticket", TICKET_RESOURCES_READ.getKey(), false );

    // --- ITIL ---

    /**
     * Allows access to the CI manager. (Configuration items only read-only)
     */
    public static final Permission ITIL_MANAGEMENT = add( "itilManagement", 3100, "itil", false );

    /**
     * Allows to delete and edit locked/protected config items
     */
    public static final Permission ITIL_PROTECTED =
        add( "itilProtected", 3150, "itil", ITIL_MANAGEMENT.getKey(), false );

    /**
     * Adds a permission
     * 
     * @param key the key or name of the permission
     * @param sortId the sortId of this permission
     * @param subCategory the name of the subCategory this permission belongs to
     * @param isFreePermission true for free permissions
     * @return Permission the added permission
     */
    private static Permission add( String key, int sortId, String subCategory, boolean isFreePermission )
    {
        // A null parent key registers the permission at the top level of the permission tree.
        return add( key, sortId, subCategory, null, isFreePermission );
    }

    /**
     * Adds a permission
     * 
     * @param key the key or name of the permission
     * @param sortId the sortId of this permission
     * @param subCategory the name of the subCategory this permission belongs to
     * @param parentKey the key to its parent permission, for child nodes within the permission tree
     * @param isFreePermission true for free permissions
     * @return Permission the added permission
     */
    private static Permission add( String key, int sortId, String subCategory, String parentKey,
                                   boolean isFreePermission )
    {
        Permission perm = SystemPermissionManager.add( key, subCategory, parentKey, sortId, false, HdPermissions.class );

        if( isFreePermission )
        {
            addFreePermission( perm );
        }

        return perm;
    }

    /**
     * Adds a free permission to the permission list, free permissions are not included in named-user-permissions
     * 
     * @param permission the permission to be added
     */
    public static void addFreePermission( Permission permission )
    {
        // Adding a free permission changes which permissions count for the named-user license, so
        // the cached array is cleared below.
        freePermissions.add( permission );
        synchronized( namedUserPermissionsMonitor )
        {
            // An empty array means "not computed yet"; the next getNamedUserLicensePermissions
            // call rebuilds it.
            namedUserPermissions = new Permission[0];
        }
    }

    /**
     * Returns a list of permissions that are free permissions and therefore no named-user-permissions
     * 
     * @return the list of permissions that are free
     */
    public static List<Permission> getFreePermissions()
    {
        // Returns the live list, so changes made by callers affect later license calculations.
        return freePermissions;
    }

    /**
     * Runs after the constants above, so it replaces whatever addFreePermission assigned during
     * their creation with a fresh empty array.
     */
    private static Permission[] namedUserPermissions = new Permission[0];

    /**
     * Returns the list of all permissions that are used for the named-user-license This is the list of all created
     * permissions except for free ones
     *
     * @return all not free permissions
     */
    public static Permission[] getNamedUserLicensePermissions()
    {
        // An empty cache is treated as not computed, so if every permission were free the result
        // would be rebuilt on every call.
        if( namedUserPermissions.length > 0 )
        {
            return namedUserPermissions;
        }

        // Copied into an ArrayList because the fixed-size list from Arrays.asList does not support
        // removeAll.
        List<Permission> licensePermissions = new ArrayList<>( Arrays.asList( Permission.values() ) );
        // This local shadows the static field of the same name.
        List<Permission> freePermissions = HdPermissions.getFreePermissions();

        // remove all free permissions
        licensePermissions.removeAll( freePermissions );

        // Convert the license permission List to an array only for the first time.
        namedUserPermissions = licensePermissions.toArray( new Permission[licensePermissions.size()] );
        return namedUserPermissions;
    }

    /**
     * @return a sorted array of all Permissions.
     */
    public static Permission[] getSortedPermissions()
    {
        // Arrays.sort reorders the array returned by values() in place.
        Permission[] permissions = Permission.values();
        Arrays.sort( permissions, HdPermissions.PERMISSION_COMPARATOR );
        return permissions;
    }
}
