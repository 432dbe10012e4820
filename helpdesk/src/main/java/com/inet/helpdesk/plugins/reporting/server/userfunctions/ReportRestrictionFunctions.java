package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Diverse Funktionen, die für Sichtbarkeitsbedingungen von Emails und Templates
 * und Links zu Reports gebraucht werden
 */
public class ReportRestrictionFunctions implements UserDefinedFunction {

  /**
   * Return codes of getNamedUserLicenseInfo. Reports compare against these numbers, so their
   * values must not change.
   */
  private static final int USER_COUNT_LICENSE = 0;
  private static final int NAMED_USER_LICENSE = 1;
  private static final int NAMED_USER_LICENSE_ERROR = 2;

  /**
   *
   * @return true, wenn der eingeloggte User zugriff auf den UserManager hat
   */
  public boolean hasAccessToUserManager() {
    // Like the other hasAccess methods, this checks the logged-in user, not a given user ID.
    return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS);
  }

  /**
   *
   * @return true, wenn der eingeloggte User zugriff auf den UserManager Administrator hat
   */
  public boolean hasAccessToUserManagerAdmin() {
    return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN);
  }
  
  /**
   * 
   * @return true, wenn der eingeloggte User zugriff auf die Optionen hat
   */
  public boolean hasAccessToOptions(){
    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
  }

  /**
   * @return true, wenn der eingeloggte User zugriff auf das Inventar hat
   */
  public boolean hasAccessToInventory() {
    try {
      // If no permission with this key is known, valueOf throws IllegalArgumentException, and the
      // check answers false.
      Permission inventoryRead = Permission.valueOf("inventoryRead");
      return SystemPermissionChecker.checkAccess(inventoryRead);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
  /**
   *
   * @return true, wenn der eingeloggte User zugriff auf die Reports hat
   */
  public boolean hasAccessToReports() {
    // The "drive" permission is looked up only while the drive plugin is loaded. Otherwise the
    // answer is false without calling valueOf.
    if(!ServerPluginManager.getInstance().isPluginLoaded("drive")){
      return false;
    }
    return SystemPermissionChecker.checkAccess(Permission.valueOf("drive"));
  }

  /**
   * @return true, wenn der eingeloggte User schreibzugriff auf das Inventar hat
   */
  public boolean hasWriteAccessToInventory() {
    try {
      Permission inventoryReadWrite = Permission.valueOf("inventoryReadWrite");
      return SystemPermissionChecker.checkAccess(inventoryReadWrite);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /**
   *
   * @param usrID Die zu vergleichende User-ID
   * @return true, wenn die übergebene UserId der des aktuell angemeldeten Users entspricht
   * @throws AccessDeniedException wenn kein User angemeldet ist.
   */
  public boolean isCurrentUser(int usrID) throws AccessDeniedException {
    UserManager um = UserManager.getInstance();
    GUID accountID = um.getCurrentUserAccountID();
    // Having no logged-in user is an error here, not a false result.
    if( accountID == null ){
      HDLogger.error("User Login required for id check!");
      throw new AccessDeniedException();
    }
    
    // The account GUID is mapped to the numeric helpdesk user ID before comparing.
    return usrID == HDUsersAndGroups.getUserID(accountID);
  }

  /**
   * Prüft, ob der Nutzer mit der übergebenen ID die gewünschte Berechtigung hat
   * @param userID - ID des Nutzers
   * @param permissionKey - Name der Berechtigung, nach der gefragt wird
   * @return true, wenn der Nutzer die Berechtigung hat
   * @throws IllegalArgumentException wenn eine ungültige ID oder Schlüssel übergeben wird
   * @see HdPermissions#getSortedPermissions()
   */
  public boolean userHasPermission(int userID, String permissionKey) throws IllegalArgumentException {
    UserAccount ua = HDUsersAndGroups.getUserAccount(userID);

    if( ua == null ) {
      throw new IllegalArgumentException("Invalid user ID " + userID);
    }

    // The scope evaluates the permission for the given account, whoever is logged in.
    PermissionCheckScope checkScope = new PermissionCheckScope(ua);

    // An unknown key throws IllegalArgumentException, which propagates to the caller.
    Permission p = Permission.valueOf(permissionKey);
    return SystemPermissionChecker.hasAnyPermission(checkScope,p);
  }

  /**
   * @return Die Serveradresse für aufrufe auf den Helpdesk
   */
  public String getServerURL() {
    try {
      HttpServletRequest req = SessionStore.getHttpServletRequest();
      // Without a current HTTP request there is no address to derive, so an empty string is
      // returned.
      if (req == null) {
        HDLogger.debug(new IllegalStateException("No request found"));
        return "";
      } else {
        String url = req.getRequestURL().toString();

        // The query string is dropped first. For example, a URL ending in /app/rpc/call?x=1
        // becomes /app/rpc/call.
        if (url.indexOf('?') > 0) {
          url = url.substring(0, url.indexOf('?'));
        }

        int position = url.indexOf("/rpc/");

        if (position > -1) {
          // Cutting at "/rpc/" keeps the slash, so .../app/rpc/call becomes .../app/.
          url = url.substring(0, position + 1);
        }

        return url;
      }
    } catch (Exception ex) {
      // Any failure gives the same empty string as the case with no request.
      return "";
    }
  }

  /**
   * Prüft, ob der angemeldete Nutzer ein Supervisor des Teams
   * ist, in dem der Nutzer mit der übergebenen ID Mitglied ist
   * @param userId ID des betreffenden Users
   */
  public boolean isSupervisorOf(int userId) throws IllegalArgumentException, AccessDeniedException {
    UserManager manager = UserManager.getInstance();
    UserAccount userAccount = HDUsersAndGroups.getUserAccount(userId);

    if( userAccount == null ) {
      throw new IllegalArgumentException("Invalid user ID " + userId);
    }

    GUID currentUserGUID = manager.getCurrentUserAccountID();

    // The target user is validated before the login check. An invalid ID therefore reports
    // IllegalArgumentException even when nobody is logged in.
    if( currentUserGUID == null ) {
      //User ist nicht eingeloggt -> Zugriff verweigern
      HDLogger.error("User Login required for supervisor check!");
      throw new AccessDeniedException();
    }

    // The user's class ID is the team key that is compared with the IDs of the teams the current
    // user supervises.
    Integer userGroupKey = userAccount.getValue(HDUsersAndGroups.FIELD_CLASS_ID);

    if( userGroupKey == null ) {
      throw new IllegalArgumentException("Invalid user group ID " + userId);
    }

    List<UserClassVO> supervisorGroups = UserClassManager.getInstance().getTeamsWhereUserIsSupervisor(currentUserGUID);

    return supervisorGroups.stream()
            .filter(e -> e.getId() == userGroupKey)
            .count() > 0;
  }


  /**
   * Prüft, ob der aktuelle Nutzer Leserechte auf alle Tickets mit den Übergebenen IDs hat.
   * @param tickets ID-Liste der zu prüfenden Tickets.
   * @return true wenn alle tickets lesbar sind
   * @throws AccessDeniedException Wenn der aktuelle User nicht lesen darf.
   */
  public boolean hasReadAccessToTickets(int[] tickets) throws AccessDeniedException {
    // A null array yields false. An empty array yields true, because there is nothing to deny. The
    // loop stops at the first unreadable ticket.
    if( tickets == null ) {
      return false;
    }

    for (int id : tickets) {
      if(!hasReadAccessToTicket(id)) return false;
    }

    return true;
  }


  /**
   * Prüft, ob der aktuelle Nutzer Leserechte auf das Ticket mit der übergebenen ID hat.
   * @param ticketId Die ID des zu prüfenden Tickets.
   * @return true wenn das Ticket lesbar ist
   * @throws AccessDeniedException Wenn der aktuelle User nicht lesen darf.
   */
  public boolean hasReadAccessToTicket(int ticketId) throws AccessDeniedException {
    return TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(ticketId);
  }

  /**
   * Funktion, die für jede Nutzerberechtigung bestimmt, ob sie
   * eine Berechtigung für Nutzer einer benannten Lizenz ist.
   * @return Ein Array von gleicher Größe wie die Anzahl der Nutzerberechtigungen: TRUE für Berechtigungen einer benannten Lizenz, FALSE für die übrigen.
   */
  public Boolean[] getNamedUserPermissionsFlags() {
    // This uses the same ordering as getUserPermissionsNames and getUserPermissionsKeys, so index
    // i refers to the same permission in all three arrays.
    Permission[] permissions = HdPermissions.getSortedPermissions();
    List<Permission> namedPermissions = Arrays.asList(HdPermissions.getNamedUserLicensePermissions());

    Boolean[] values = new Boolean[permissions.length];
    for (int i = 0; i < permissions.length; i++) {
      values[i] = namedPermissions.contains(permissions[i]) ? Boolean.TRUE : Boolean.FALSE;
    }

    return values;
  }

  /**
   * Funktion, um die Namen aller Nutzerberechtigungen in der Form zurückzugeben, wie sie in
   * Funktionsparametern angezeigt werden.
   * @return Ein Array mit allen Namen der Nutzerberechtigungen.
   */
  public String[] getUserPermissionsNames() {
    Permission[] permissions = HdPermissions.getSortedPermissions();
    String[] names = new String[permissions.length];
    for (int i = 0; i < permissions.length; i++) {
      names[i] = permissions[i].getDisplayName();
    }
    return names;
  }


  /**
   * Funktion, um die Schlüssel aller Nutzerberechtigungen in der Form zurückzugeben, wie sie als
   * Nutzerberechtigungen für Erweiterungsfunktions-Parameter verwendet werden.
   * @return Ein Array mit allen Schlüsseln der Nutzerberechtigungen.
   */
  public String[] getUserPermissionsKeys() {
    Permission[] permissions = HdPermissions.getSortedPermissions();
    String[] keys = new String[permissions.length];
    for (int i = 0; i < permissions.length; i++) {
      keys[i] = permissions[i].getKey();
    }
    return keys;
  }


  /**
   * Funktion zur Bestimmung der Nutzerlizenz.
   * @return 0 für Nutzer-Anzahl-Lizenz, 1 für Lizenz mit ausreichend benannten Nutzern oder 2 für Lizenz mit zu wenigen benannten Nutzern.
   */
  public int getNamedUserLicenseInfo() {
    LicenceInfo licInf = LicenceInfo.getInstance();
    if (licInf.isNamedUserLicence()) {
      // Only more named users than licensed counts as an error; equal counts return
      // NAMED_USER_LICENSE.
      if (licInf.getNamedUserLicenceCount() < licInf.getNamedUserCount()) {
        return NAMED_USER_LICENSE_ERROR;
      } else {
        return NAMED_USER_LICENSE;
      }
    } else {
      return USER_COUNT_LICENSE;
    }
  }


  /**
   * Funktion, die bestimmt, ob der durch die ID angegebene Nutzer über jede Berechtigung aus einer Liste verfügt.
   * @param userId Die Nutzer-ID.
   * @param permissionKeys Ein Array an Nutzerberechtigungsschlüsseln.
   * @return Ein Array von gleicher Größe wie die Liste an Schlüsseln: TRUE für Berechtigungen, über die der Nutzer verfügt, FALSE für den Rest; ab einem ungültigen Schlüssel bleiben die Einträge null.
   * @see HdPermissions#getSortedPermissions()
   */
  public Boolean[] getUserHasPermissions(int userId, String[] permissionKeys) throws IllegalArgumentException {
    UserAccount ua = HDUsersAndGroups.getUserAccount(userId);
    if( ua == null ) {
      throw new IllegalArgumentException("Invalid user ID " + userId);
    }

    // The result has one entry per key, in the same order as the keys.
    Boolean[] result = new Boolean[permissionKeys.length];

    try {
      PermissionCheckScope checkScope = new PermissionCheckScope(ua);

      for(int i = 0; i < permissionKeys.length; i++) {
        // The first unknown key ends the loop. That entry and all later ones stay null, and the
        // exception is logged rather than rethrown, unlike in userHasPermission.
        Permission p = Permission.valueOf(permissionKeys[i]);
        result[i] = SystemPermissionChecker.hasAnyPermission(checkScope,p);
      }
    } catch (IllegalArgumentException ec) {
      HDLogger.error(ec);
    }
    return result;
  }

  /**
   * Gibt alle Nutzer-IDs aller Nutzer mit vergebenen Nutzerberechtigungen zurück.
   * Alle Nutzerobjekte und Gruppenobjekte werden durchsucht.
   * @return die IDs der Nutzer ohne Duplikate
   */
  public Integer[] getAllUsersWithPermissions() {
    // we need to search for all users that have any permission set
    // -> query for filter "any string must start with empty string"
    //    this should always be true as soon as there is any permission set
    List<SearchExpression> additionalExpressions = new ArrayList<>();
    additionalExpressions.add(new SearchCondition("permissions", SearchCondition.SearchTermOperator.StartsWith, ""));


    // Es kann mehrere Gruppen mit der Berechtigung zur Bearbeitung und/oder des Reportings geben
    // also für alle diese Gruppen die User IDs zusammenführen (type = distinct)
    UserGroupManager groupManager = UserGroupManager.getInstance();
    // There is no name filter, and the limit of Integer.MAX_VALUE means no matching group is cut
    // off.
    SearchResult<GUID> groupResult = groupManager.search("", additionalExpressions, new ArrayList<>(), Integer.MAX_VALUE, null);

    // Member GUIDs are mapped to helpdesk user IDs so they can be merged with the other streams.
    Stream<Integer> groupIdStream = groupResult.getEntries().stream()
            .map(e -> groupManager.getGroup(e.getId()))
            .flatMap(g -> g.getMemberIDs().stream())
            .map(HDUsersAndGroups::getUserID);

    // die Nutzer mit direkter Berechtigung
    SearchResult<GUID> result = UserManager.getInstance().search("", additionalExpressions, new ArrayList<>(), Integer.MAX_VALUE, null);
    Stream<Integer> individualStream = result.getEntries().stream()
            .map(e -> HDUsersAndGroups.getUserID(e.getId()));

    // und noch alle Nutzer, die in einer Supporter- oder Administratorgruppe sind.
    Set<UserGroupInfo> supporters = groupManager.getGroups(HDUsersAndGroups.RESOURCE);
    // Administrator groups are merged into the supporter set, so a group that is in both is
    // visited only once.
    supporters.addAll(groupManager.getGroups(UsersAndGroups.GROUPTYPE_ADMIN));

    Stream<Integer> supportersUserIdStream =
            supporters.stream().map(UserGroupInfo::getMemberIDs)
                    .flatMap(Collection::stream)
                    .map(HDUsersAndGroups::getUserID);
    Stream<Integer> allIds = Stream.concat(Stream.concat(groupIdStream, individualStream), supportersUserIdStream);
    // A user reached through several routes appears once. The order of first occurrence is kept:
    // group members, then direct holders, then supporters.
    return allIds.distinct().toArray(Integer[]::new);
  }

}
