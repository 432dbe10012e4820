/*
 * Builds a single info log entry for a generated group hierarchy. First each group is described
 * with its name, its permissions and its members' display names, with the resource groups placed
 * between start and end markers. Then, for each permission in a fixed check list, it asks the DAO
 * which users still have that permission uncovered. Each such user is reported unless isCovered
 * finds a generated group that grants the permission to them. The DAO is only read here; nothing
 * in the migration data is changed.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.UsersAndGroups;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility that logs the generated groups and every checked permission of a user that was not covered by the
 * migration.
 */
class UncoveredPermissionsLogger {

    /**
     * Used for the uncovered-permission queries and for resolving user IDs to display names.
     */
    private MigrationPermissionsDao userInfoRepository;


    /**
     * Constructs a new utility instance that allows to log every permission of a user that was not covered by the
     * migration.
     *
     * @param userInfoRepository repository to use, must not be {@code null}
     * @throws IllegalArgumentException if {@code userInfoRepository} is {@code null}
     */
    public UncoveredPermissionsLogger( MigrationPermissionsDao userInfoRepository ) {
        if (userInfoRepository == null) {
            throw new IllegalArgumentException( "userInfoMigrationRepository must not be null" );
        }

        this.userInfoRepository = userInfoRepository;
    }


    /**
     * Logs every permission of a user that was not covered by the migration.
     *
     * @param generatedGroups generated groups to check, must not be {@code null}
     * @throws SQLException if an SQL exception occurs
     */
    public void logUncoveredPermissions( GeneratedGroups generatedGroups ) throws SQLException {
        if (generatedGroups == null) {
            throw new IllegalArgumentException( "generatedGroups must not be null" );
        }

        // The whole report goes into one builder, so it is logged as a single message at the end.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append( describeGroup( generatedGroups.getAllUsers() ) );
        strBuilder.append( describeGroup( generatedGroups.getAdministrators() ) );
        strBuilder.append( describeGroup( generatedGroups.getDispatchers() ) );

        strBuilder.append( "====> RESOURCES <====\n" );
        for (GroupDefinition resource : generatedGroups.getResources()) {
            strBuilder.append( describeGroup( resource ) );
        }
        strBuilder.append( "====> END OF RESOURCES <====\n" );

        for (GroupDefinition group : generatedGroups.getGroups()) {
            strBuilder.append( describeGroup( group ) );
        }

        // The 19 permissions checked are the same set that the group factory uses as default
        // administrator permissions. Implicit additions such as configuration or adhoc_service are
        // not checked.
        List<Permission> permissionsToCheck = new ArrayList<Permission>() {
            {
                add( HdPermissions.OPTIONS );
                add( HdPermissions.AUTO_TEXT );
                add( HdPermissions.ITIL_DEFINITION );
                add( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
                add( HdPermissions.TEMPLATE_DEFINITION );
                add( Permission.valueOfExistingOrCreate( "knowledgeBase" ) );
                add( Permission.valueOfExistingOrCreate( "knowledgeBaseExperts" ) );
                add( Permission.valueOfExistingOrCreate( "knowledgeBaseAllCustomers" ) );
                add( Permission.valueOfExistingOrCreate( "knowledgeBaseEditDelete" ) );
                add( HdPermissions.REPORTS );
                add( HdPermissions.ALL_ACTIONS );
                add( HdPermissions.FREE_LINKING );
                add( HdPermissions.INVENTORY_READ );
                add( HdPermissions.INVENTORY_READ_WRITE );
                add( HdPermissions.DISPATCHER );
                add( HdPermissions.TICKET_RESOURCES_READ );
                add( HdPermissions.TICKET_RESOURCES_READ_WRITE );
                add( HdPermissions.ITIL_MANAGEMENT );
                add( HdPermissions.ITIL_PROTECTED );
            }
        };

        strBuilder.append( "\n" );
        for (Permission permission : permissionsToCheck) {
            // The DAO is queried with one permission at a time, so a user with several uncovered
            // permissions appears once per permission.
            List<UserPermissionEntry> usersList = userInfoRepository
                .getUsersByUncoveredPermissions( Arrays.asList( permission ) );
            if (!usersList.isEmpty()) {
                for (UserPermissionEntry user : usersList) {
                    // The DAO's uncovered state can still list a user whose permission some group
                    // grants; isCovered filters those out against the group definitions.
                    if (!isCovered( permission, user.getUserId(), generatedGroups )) {
                        // Produces lines of the form: display name, id="<guid>" has uncovered
                        // <permission key>.
                        strBuilder.append(
                            userInfoRepository.getUserDisplayName( user.getUserId() ) + ", id=\"" + user.getUserId() + "\" has uncovered " + permission.getKey()
                                + "\n" );
                    }
                }
            }
        }

        SetupLogger.LOGGER.info( strBuilder.toString() );
    }


    /**
     * A permission in the all-users group counts as covered for every user, without checking
     * membership. Every other group counts only when it both grants the permission and lists the
     * user as a member. The first match returns true, so the order of the checks does not change
     * the result.
     */
    private boolean isCovered( Permission permission, GUID userId, GeneratedGroups groups ) {
        // is covered by all users
        if (groups.getAllUsers().getPermissions().contains( permission )) {
            return true;
        }

        GroupDefinition adminsGroup = groups.getAdministrators();
        if (adminsGroup.getPermissions().contains( permission ) && adminsGroup.getUserIds().contains( userId )) {
            return true;
        }

        GroupDefinition dispatchersGroup = groups.getDispatchers();
        if (dispatchersGroup.getPermissions().contains( permission ) && dispatchersGroup.getUserIds().contains( userId )) {
            return true;
        }

        for (GroupDefinition group : groups.getResources()) {
            if (group.getPermissions().contains( permission ) && group.getUserIds().contains( userId )) {
                return true;
            }
        }

        for (GroupDefinition group : groups.getGroups()) {
            if (group.getPermissions().contains( permission ) && group.getUserIds().contains( userId )) {
                return true;
            }
        }

        return false;
    }


    /**
     * Renders the group as tab-indented, tag-like text. Each member costs one display-name lookup,
     * which can throw SQLException.
     */
    private String describeGroup( GroupDefinition group ) throws SQLException {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append( "<GROUP name=\"" + group.name() + "\">\n" );
        strBuilder.append( "\t<PERMISSIONS>\n" );
        for (Permission permission : group.getPermissions()) {
            strBuilder.append( "\t\t" + permission.getKey() + "\n" );
        }
        strBuilder.append( "\t</PERMISSIONS>\n" );
        strBuilder.append( "\t<MEMBERS>\n" );
        for (GUID userId : group.getUserIds()) {
            String userName = userInfoRepository.getUserDisplayName( userId );
            strBuilder.append( "\t\t" + userName + "\n" );
        }
        strBuilder.append( "\t</MEMBERS>\n" );
        strBuilder.append( "</GROUP>\n" );

        return strBuilder.toString();
    }
}
