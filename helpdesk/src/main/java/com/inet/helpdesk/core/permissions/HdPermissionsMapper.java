/*
 * Builds an integer permission mask for one user by summing what a fixed list of partial mappers
 * contribute, each checking one or more permissions. Most mappers ask the instance's
 * PermissionCheckerWrapper. The inventory mapper asks SystemPermissionChecker directly, and the
 * -35 mapper reads the current user's effective allowed actions, so the public constructor accepts
 * only the current user. Both constructors build the same mapper list into a static field, which
 * userPermissions walks. Contributions of different mappers share no bits, so their sum equals a
 * bitwise OR.
 */
package com.inet.helpdesk.core.permissions;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Mapping der Permissions auf eine Berechtigungsmaske.
 *
 */
public class HdPermissionsMapper {

  /**
   * Static and volatile, so it is shared by all instances and replaced by every constructor call.
   */
  private static volatile List<PartialMapper> partialMappers;

  /**
   * Answers each permission question for the mappers and for isDispatcher.
   */
  private PermissionCheckerWrapper permissionCheckerWrapper;

  /**
   * Looks the permission up by name; Permission.valueOf throws IllegalArgumentException when no
   * permission of that name exists, which is treated as no access. The check uses
   * SystemPermissionChecker.checkAccess, not the instance's checker.
   */
  private boolean hasAccessToInventory() {
    try {
      Permission permission = Permission.valueOf( "inventoryRead" );
      
      return SystemPermissionChecker.checkAccess( permission );
    } catch( IllegalArgumentException pluginNotAvailable ) {
      // Plugin nicht vorhanden
      return false;
    }
  }

  /**
   * Same lookup for the read-write permission, with the same fallback to false.
   */
  private boolean hasWriteAccessToInventory() {
    try {
      Permission permission = Permission.valueOf( "inventoryReadWrite" );
      
      return SystemPermissionChecker.checkAccess( permission );
    } catch( IllegalArgumentException pluginNotAvailable ) {
      // Plugin nicht vorhanden
      return false;
    }
  }

  /**
   * Konstruktor.
   *
   * @param account for user permissions calculation
   */
  public HdPermissionsMapper(UserAccount account) {
    // The anonymous list subclass fills itself in its initializer; its inner mappers are tied to
    // this instance, which is how the inventory mapper reaches the private helpers.
    partialMappers = new ArrayList<PartialMapper>()
    {
      {
        // Konfiguration
        this.add( simpleMapper( Permission.CONFIGURATION, 2097152 ) );

        // Optionen
        this.add( simpleMapper( HdPermissions.OPTIONS, 1 ) );

        // Benutzerverwaltung
        this.add( simpleMapper( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, 8 ) );

        // Reporting
        this.add( simpleMapper( HdPermissions.REPORTS, 16 ) );

        // ITIL-Definition
        this.add( simpleMapper( HdPermissions.ITIL_DEFINITION, 2048 ) );

        // erlaubte Aktion -35 des aktuellen Users
        this.add( new PartialMapper() {
          @Override
          public int map( PermissionCheckerWrapper checker ) {
            // Ignores the supplied checker and reads the current user's allowed actions directly.
            Set<Integer> effectiveAllowedActionsForUser = HDUsersAndGroups.getEffectiveAllowedActionsForUser(UserManager.getInstance().getCurrentUserAccount());
              if( effectiveAllowedActionsForUser.contains( -35 ) ) {
                return 32768;
              }
              return 0;
          }
        } );

        // Vorlagen anlegen
        this.add( simpleMapper( HdPermissions.TEMPLATE_DEFINITION, 262144 ) );

        // Inventarverwaltung und Zugriff
        this.add( new PartialMapper() {
          @Override
          public int map( PermissionCheckerWrapper checker ) {
            // Read-write together with read yields 4, read alone yields 260 = 256 + 4, and write
            // without read yields 0.
            boolean hasRead = hasAccessToInventory();
            boolean hasReadAndWrite = hasWriteAccessToInventory();
            if( hasReadAndWrite && hasRead) {
              return 4;
            }
            if( hasRead ) {
              return 260;
            }
            return 0;
          }
        } );

        // Ticketzugriff analog Inventarzugriff
        this.add( new PartialMapper() {
          @Override
          public int map( PermissionCheckerWrapper checker ) {
            // Tested in the order read-write with read, read only, dispatcher. The first gives
            // 1572864 = 1048576 + 524288, read alone gives 524800 = 524288 + 512, and dispatcher
            // alone gives 1024. The dispatcher value is therefore added only when no resource
            // permission applies.
            boolean isDispatcher = checker.checkAccess( HdPermissions.DISPATCHER );
            boolean isResourcesRead = checker.checkAccess( HdPermissions.TICKET_RESOURCES_READ );
            boolean isResourcesReadAndWrite = checker.checkAccess( HdPermissions.TICKET_RESOURCES_READ_WRITE );
            if( isResourcesReadAndWrite && isResourcesRead ) {
              return 1572864;
            }
            if( isResourcesRead ) {
              return 524800;
            }
            if ( isDispatcher ) {
              return 1024;
            }
            return 0;
          }
        } );

        // Artikel-Datenbank
        this.add( new PartialMapper()
        {
          @Override
          public int map( PermissionCheckerWrapper checker )
          {
            boolean hasBase = checker.checkAccess( Permission.valueOfExistingOrCreate( "knowledgeBase" ) );
            boolean hasBaseAllCustomers = checker.checkAccess( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ) );
            boolean hasBaseExperts = checker.checkAccess( Permission.valueOfExistingOrCreate( "knowledgeBaseExperts" ) );
            boolean hasBaseEditDelete = checker.checkAccess( Permission.valueOfExistingOrCreate( "knowledgeBaseEditDelete" ) );
            // festgelegte Reihenfolge der Prüfungen wichtig da Absteigend enger gefasst wird
            if( hasBaseExperts && hasBaseAllCustomers && hasBase ) {
              int value = 131106;
              if( hasBaseEditDelete ) {
                value += 64;
              }
              return value;
            }
            if( hasBaseAllCustomers && hasBase ) {
              int value = 131074;
              if( hasBaseEditDelete ) {
                value += 64;
              }
              return value;
            }
            if( hasBase ) {
              int value =  2;
              if( hasBaseEditDelete ) {
                value += 64;
              }
              return value;
            }
            return 0;
          }
        } );

        // immer gesetzt: 16384
        this.add( new PartialMapper() {

          @Override
          public int map( PermissionCheckerWrapper checker ) {
            // Contributed for every user, so the mask is never below 16384.
            return 16384;
          }

        } );
      }

    };

    // A null account is rejected, and so is any account other than the current one, because the
    // -35 mapper reads the current user regardless of the checker.
    if( account == null ) {
      throw new IllegalArgumentException( "web user info must not be null" );
    }
    if( UserManager.getInstance().getCurrentUserAccount() != account ) {
      throw new UnsupportedOperationException( "Weil der mapper für Ticket_Linking den aktuellen user benutzt"
                                               + " kann nur der aktuele user übergeben werden." );
    }
    // Each check asks whether the captured account holds the permission, for as long as this
    // mapper lives.
    PermissionCheckerWrapper permissionCheckerWrapper = new PermissionCheckerWrapper() {

      @Override
      public boolean checkAccess( Permission permission ) {
        return SystemPermissionChecker.hasAnyPermission( account, permission );
      }

    };

    this.permissionCheckerWrapper = permissionCheckerWrapper;
  }

  /**
   * Konstruktor mit eigenem Berechtigungs-Prüfer.
   *
   * @param permissionCheckerWrapper zum Laufzeit feststellen der Berechtigungen
   */
  HdPermissionsMapper(PermissionCheckerWrapper permissionCheckerWrapper) {
    // Package-private variant accepting any checker. It builds the same mapper list, but the
    // inventory and -35 mappers still consult the system and the current user instead of this
    // checker.
    partialMappers = new ArrayList<PartialMapper>()
    {
      {
        // Konfiguration
        this.add( simpleMapper( Permission.CONFIGURATION, 2097152 ) );

        // Optionen
        this.add( simpleMapper( HdPermissions.OPTIONS, 1 ) );

        // Benutzerverwaltung
        this.add( simpleMapper( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, 8 ) );

        // Reporting
        this.add( simpleMapper( HdPermissions.REPORTS, 16 ) );

        // ITIL-Definition
        this.add( simpleMapper( HdPermissions.ITIL_DEFINITION, 2048 ) );

        // erlaubte Aktion -35 des aktuellen Users
        this.add( new PartialMapper() {
          @Override
          public int map( PermissionCheckerWrapper checker ) {
            Set<Integer> effectiveAllowedActionsForUser = HDUsersAndGroups.getEffectiveAllowedActionsForUser(UserManager.getInstance().getCurrentUserAccount());
              if( effectiveAllowedActionsForUser.contains( -35 ) ) {
                return 32768;
              }
            return 0;
          }
        } );

        // Vorlagen anlegen
        this.add( simpleMapper( HdPermissions.TEMPLATE_DEFINITION, 262144 ) );

        // Inventarverwaltung und Zugriff
        this.add( new PartialMapper() {
          @Override
          public int map( PermissionCheckerWrapper checker ) {
            boolean hasRead = hasAccessToInventory();
            boolean hasReadAndWrite = hasWriteAccessToInventory();
            if( hasReadAndWrite && hasRead) {
              return 4;
            }
            if( hasRead ) {
              return 260;
            }
            return 0;
          }
        } );

        // Ticketzugriff analog Inventarzugriff
        this.add( new PartialMapper() {
          @Override
          public int map( PermissionCheckerWrapper checker ) {
            boolean isDispatcher = checker.checkAccess( HdPermissions.DISPATCHER );
            boolean isResourcesRead = checker.checkAccess( HdPermissions.TICKET_RESOURCES_READ );
            boolean isResourcesReadAndWrite = checker.checkAccess( HdPermissions.TICKET_RESOURCES_READ_WRITE );
            if( isResourcesReadAndWrite && isResourcesRead ) {
              return 1572864;
            }
            if( isResourcesRead ) {
              return 524800;
            }
            if ( isDispatcher ) {
              return 1024;
            }
            return 0;
          }
        } );

        // Artikel-Datenbank
        this.add( new PartialMapper()
        {
          @Override
          public int map( PermissionCheckerWrapper checker )
          {
            boolean hasBase = checker.checkAccess( Permission.valueOfExistingOrCreate( "knowledgeBase" ) );
            boolean hasBaseAllCustomers = checker.checkAccess( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ) );
            boolean hasBaseExperts = checker.checkAccess( Permission.valueOfExistingOrCreate( "knowledgeBaseExperts" ) );
            boolean hasBaseEditDelete = checker.checkAccess( Permission.valueOfExistingOrCreate( "knowledgeBaseEditDelete" ) );
            // festgelegte Reihenfolge der Prüfungen wichtig da Absteigend enger gefasst wird
            if( hasBaseExperts && hasBaseAllCustomers && hasBase) {
              int value = 131106;
              if ( hasBaseEditDelete ) {
                value += 64;
              }
              return value;
            }
            if( hasBaseAllCustomers && hasBase ) {
              int value = 131074;
              if( hasBaseEditDelete ) {
                value += 64;
              }
              return value;
            }
            if( hasBase ) {
              int value =  2;
              if( hasBaseEditDelete ) {
                value += 64;
              }
              return value;
            }
            return 0;
          }
        } );

        // immer gesetzt: 16384
        this.add( new PartialMapper() {

          @Override
          public int map( PermissionCheckerWrapper checker ) {
            return 16384;
          }

        } );
      }

    };

    // Only the checker is validated here; no current-user check is made.
    if( permissionCheckerWrapper == null ) {
      throw new IllegalArgumentException( "permission checker wrapper must not be null" );
    }

    this.permissionCheckerWrapper = permissionCheckerWrapper;
  }

  /**
   * Turns a single permission into a mapper that contributes the given value when the checker
   * grants it and 0 otherwise.
   */
  private static PartialMapper simpleMapper( Permission permission, int permissionValue ) {
    return checker -> {
      if( checker.checkAccess( permission ) ) {
        return permissionValue;
      }
      return 0;
    };
  }


  /**
   * Ermittelt die Benutzerrechte als Summe aller Teilwerte.
   *
   * @return Berechtigungsmaske
   */
  public int userPermissions() {
    // Worked example: a user holding only options and reports gets 1 + 16 + 16384 = 16401, plus
    // 32768 if action -35 is allowed. The largest possible sum is 4114815, far below
    // Integer.MAX_VALUE, so the addition cannot overflow.
    int userPermissionsAsValue = 0;

    for( PartialMapper mapper : partialMappers ) {
      userPermissionsAsValue += mapper.map( permissionCheckerWrapper );
    }

    return userPermissionsAsValue;
  }

  /**
   * @return <strong>true</strong>, wenn der User das Dispatcher-Recht besitzt
   */
  public boolean isDispatcher() {
    // Asks the instance's checker directly, independent of the mapper list.
    return permissionCheckerWrapper.checkAccess( HdPermissions.DISPATCHER );

  }

  /**
   * One contribution to the mask; each implementation returns 0 when its permissions are absent.
   */
  private interface PartialMapper {

    int map( PermissionCheckerWrapper permissionCheckerWrapper );

  }

  /**
   * Prüft Zugriffsrechte.
   */
  public interface PermissionCheckerWrapper {

    /**
     * @param permission rechte string
     * @return <strong>true</strong> wenn der Zugriff auf die Permission besteht
     */
    boolean checkAccess( Permission permission );

  }

}
