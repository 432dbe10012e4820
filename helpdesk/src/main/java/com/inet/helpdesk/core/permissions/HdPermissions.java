package com.inet.helpdesk.core.permissions;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the default helpdesk permissions
 */
@InternalApi
public class HdPermissions {

  private static final String CATEGORY_TICKET = "ticket";

  static {
    // Static initializers run top to bottom, so the ticket category exists before the static block
    // below adds permissions to it.
    Permission.createCategory( CATEGORY_TICKET, 1000, HdPermissions.class );
  }

  /**
   * This is declared above the static block that calls add, because addFreePermission synchronizes
   * on it and a null monitor would throw a NullPointerException.
   */
  private static final Object namedUserPermissionsMonitor = new Object();

  /**
   * Comparator for the permissions whose first criterium for sorting is the
   * displayed category and the second criterium is the displayed name. Used for sorted representation.
   */
  public static final Comparator<Permission> PERMISSION_COMPARATOR = new Comparator<Permission>()
  {
    @Override
    public int compare( Permission o1, Permission o2 )
    {
      // Comparison ignores case, so names differing only in case sort together.
      int val = o1.getCategoryDisplayName().compareToIgnoreCase( o2.getCategoryDisplayName() );
      if( val != 0 )
      {
        return val;
      }
      return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
    }
  };

  /**
   * This must also be initialized before the static block at 75, since add may append free
   * permissions to it.
   */
  private static ArrayList<Permission> freePermissions = new ArrayList<>();

  /**
   * Permission for the ITIL definition in the administration.
   */
  public static final Permission ITIL_DEFINITION;

  /**
   * Permission for the template definition in the administration.
   */
  public static final Permission TEMPLATE_DEFINITION;


  /**
   * Only dispatcher can see all tickets (sees all the teams and OUs of a customer). This is a "paid"
   * permission in the NamedUser licensing model.
   */
  public static final Permission DISPATCHER;

  /**
   * The option to read resources allows users to see resources of tickets.
   */
  public static final Permission TICKET_RESOURCES_READ;

  /**
   * The option to write additional resources allows users to see
   * resources of tickets and also upload additional resources to existing tickets.
   */
  public static final Permission TICKET_RESOURCES_READ_WRITE;

  /**
   * Permission to edit the global options, hours, user imports and other permissions connected to helpdesk
   */
  public static final Permission OPTIONS;

  /**
   * Permission to edit the global autotexts and their permissions
   */
  public static final Permission AUTO_TEXT;

  /**
   * Permission to access the reports and to view or modify users own reports (user related and customer related are
   * all possible)
   */
  public static final Permission REPORTS;

  /**
   * Permission that enables the use of all possible agent actions.
   */
  public static final Permission ALL_ACTIONS;

  /**
   * Allows to use the free linking
   */
  public static final Permission FREE_LINKING;

  /**
   * Permission to access i-net Inventory. Without this users in i-net Inventory will have no access at all.
   */
  public static final Permission INVENTORY_READ;

  /**
   * Permission to change every link and/or every computer (so to delete them too). Child of 'INVENTORY_READ'.
   */
  public static final Permission INVENTORY_READ_WRITE;

  /**
   * Allows access to the CI manager. (Configuration items only read-only)
   */
  public static final Permission ITIL_MANAGEMENT;

  /**
   * Allows to delete and edit locked/protected config items
   */
  public static final Permission ITIL_PROTECTED;

  static
  {
    ITIL_DEFINITION = add( "itilDefinition", 3200, "administration", false );
    TEMPLATE_DEFINITION = add( "templateDefinition", 6300, "administration", false );
    DISPATCHER = add( "dispatcher", 1100, CATEGORY_TICKET, false );
    TICKET_RESOURCES_READ = add( "ticketResourcesRead", 1200, CATEGORY_TICKET, false );
    // The parent key refers to TICKET_RESOURCES_READ, so that permission has to be created first.
    TICKET_RESOURCES_READ_WRITE = add( "ticketResourcesReadWrite", 1250, CATEGORY_TICKET, TICKET_RESOURCES_READ.getKey(), false );
    OPTIONS = add( "options", 6100, "administration", false );
    AUTO_TEXT = add( "autoText", 6200, "administration", false );
    REPORTS = add( "reports", 5100, "reports", false );
    ALL_ACTIONS = add( "allActions", 1400, CATEGORY_TICKET, true );
    FREE_LINKING = add( "freeLinking", 1300, CATEGORY_TICKET, true );
    INVENTORY_READ = add( "inventoryRead", 4100, "inventory", false );
    INVENTORY_READ_WRITE = add( "inventoryReadWrite", 4150, "inventory", INVENTORY_READ.getKey(), false );
    ITIL_MANAGEMENT = add( "itilManagement", 3100, "itil", false );
    ITIL_PROTECTED = add( "itilProtected", 3150, "itil", ITIL_MANAGEMENT.getKey(), false );
  }

  private static Permission add( String key, int sortId, String subCategory, boolean free )
  {
    return add( key, sortId, subCategory, null, free );
  }

  /**
   * Add a new Permission to the system add the given permission parent permission
   *
   * @param key name
   * @param sortId sortId
   * @param subCategory sub category key
   * @param parentKey the key parent key, the new permission get his child
   * @param free true if the permission is free
   * @return the permission
   */
  private static Permission add( String key, int sortId, String subCategory, String parentKey, boolean free )
  {
    Permission perm = SystemPermissionManager.add( key, subCategory, parentKey, sortId, false, HdPermissions.class );
    if( free )
    {
      addFreePermission( perm );
    }
    return perm;
  }

  /**
   * Registers a permission as free, so it is not part of the NamedUser license permissions.
   *
   * @param permission perm to add
   */
  public static void addFreePermission( Permission permission )
  {
    // An empty array marks the cache as stale, so the next getNamedUserLicensePermissions call
    // recomputes it without the new free permission.
    freePermissions.add( permission );
    synchronized( namedUserPermissionsMonitor )
    {
      // empty array so we get it new the next time
      namedUserPermissions = new Permission[0];
    }
  }

  /**
   * @return all permissions that are free for all
   */
  public static List<Permission> getFreePermissions()
  {
    // Returns the internal list itself, so the caller's view changes as permissions are added.
    return freePermissions;
  }

  /**
   * ! Permissions are filled on getNamedUserLicensePermission
   */
  private static Permission[] namedUserPermissions = new Permission[0];

  /**
   * Returns all permissions that needs to be licensed (except free permissions).
   * This is needed to calculate the license. If new permissions are added, this must be reflected here.
   *
   * @return all NamedUser permissions.
   */
  public static Permission[] getNamedUserLicensePermissions()
  {
    // Empty means not computed yet. If every permission were free, the result would stay empty and
    // be recomputed on each call.
    if( namedUserPermissions.length > 0 )
    {
      return namedUserPermissions;
    }

    // Copied into an ArrayList because the fixed-size list from Arrays.asList does not support
    // removeAll.
    List<Permission> licensePermissions = new ArrayList<>( Arrays.asList( Permission.values() ) );

    List<Permission> freePermissions = getFreePermissions();

    // Removal matches by equals, so a free permission is dropped wherever it appears.
    licensePermissions.removeAll( freePermissions );
    namedUserPermissions = licensePermissions.toArray( new Permission[licensePermissions.size()] );
    return namedUserPermissions;
  }

  /**
   * Returns all registered permissions sorted by their category display name. Within these blocks these are
   * sorted by their display name.
   *
   * @return an array with all permisisions.
   * @see #PERMISSION_COMPARATOR
   */
  public static Permission[] getSortedPermissions()
  {
    Permission[] permissions = Permission.values();
    Arrays.sort( permissions, PERMISSION_COMPARATOR );
    return permissions;
  }
}
