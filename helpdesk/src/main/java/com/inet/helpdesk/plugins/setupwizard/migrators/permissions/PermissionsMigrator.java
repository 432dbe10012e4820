/*
 * Moves the permissions stored in an old help desk database onto user groups. On one shared
 * connection it builds the converter, implication and bitmask helpers and the data access objects,
 * then runs the temporary migration table. It builds the generated groups, applies them through
 * the UserGroupManager and logs any old permissions they do not cover. Afterwards it grants
 * scheduler, task planner and other permissions to the all-users group, and the scheduler and task
 * planner permissions to every group whose type allows permission editing. The temporary table is
 * dropped in a finally block, on success and on failure alike.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.helpdesk.plugins.setupwizard.migrators.MigrationException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Migrates the old database user permissions into usergroup permissions.
 */
public class PermissionsMigrator {

    /**
     * e.g. used to add the new permissions for all already existing predefined groups
     */
    private UserGroupManager groupManager;

    /**
     * The group manager is used both for applying the generated groups and for the later
     * permission updates, so a null is rejected up front.
     */
    public PermissionsMigrator( UserGroupManager groupManager ) {
        if( groupManager == null ) {
            throw new IllegalArgumentException( "user group manager must not be null" );
        }
        this.groupManager = groupManager;
    }

    /**
     * All work happens in migrateUserGroups; this method only adds the introductory log lines.
     */
    public void migrate( Connection connection, boolean isInetOra ) throws MigrationException {
        SetupLogger.LOGGER.info( "[Permissions] Starting migration of user permissions." );
        SetupLogger.LOGGER.info( "[Permissions] This will add permissions to predefined and resource groups "
            + "and create new user groups to cover all old user permissions." );

        migrateUserGroups( connection, isInetOra );
    }

    private void migrateUserGroups( Connection connection, boolean isInetOra ) throws MigrationException {
        // Stays null if setup fails before the table object exists, which tells the finally block
        // that there is nothing to drop.
        TempMigrationTable table = null;
        try {
            // One instance each of the converter, the implications and the bitmask service is
            // shared by the table, the data access objects and the group factory.
            PermissionConverter converter = new PermissionConverter();
            PermissionImplications where = new PermissionImplications();
            PermissionBitmask2 service = new PermissionBitmask2();
            MigrationPermissionsDao migrationPermissionsDao =
                new MigrationPermissionsDao( connection, service, isInetOra );
            table = new TempMigrationTable( connection, converter, where, service );
            ResourceDao resourceDao = new ResourceDao( connection );
            CommonPermissionsFinder commonPermissionsFinder = new CommonPermissionsFinder( service );
            GeneratedGroupsFactory groupFactory = new GeneratedGroupsFactory( migrationPermissionsDao,
                                                                              resourceDao,
                                                                              where,
                                                                              commonPermissionsFinder,
                                                                              service );

            // The table is migrated before the groups are built; all the collaborators work on the
            // same connection.
            table.migrate();
            GeneratedGroups groups = groupFactory.buildGeneratedGroups();

            GeneratedGroupsApplier groupsApplier = new GeneratedGroupsApplier( groupManager );
            groupsApplier.applyGeneratedGroups( groups );

            UncoveredPermissionsLogger uncoveredPermissionsLogger = new UncoveredPermissionsLogger( migrationPermissionsDao );
            // Runs after the groups are applied and checks the built groups against the
            // permissions read through the DAO.
            uncoveredPermissionsLogger.logUncoveredPermissions( groups );

            // These permissions are created from plain key strings rather than taken from
            // constants.
            Permission scheduler_isActive = new Permission( "scheduler" );
            Permission taskplanner_isActive = new Permission( "taskplanner" );
            Permission taskplanner_admin_isActive = new Permission( "taskplanner.admin" );
            Permission configuration_isActive = new Permission( "configuration" );
            Permission dataSourceManager_isActive = new Permission( "datasource" );

            // add taskplanner, scheduler, configuration, users and groups and datasource permissions to the all users group
            GUID userGroupID =
                groupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS.getName(), UsersAndGroups.GROUPTYPE_ALLUSERS ).getID();
            // The all-users group gets six permissions: the five created above plus the users and
            // groups manager permission.
            Set<Permission> permissions = new HashSet<Permission>();
            permissions.add( scheduler_isActive );
            permissions.add( taskplanner_isActive );
            permissions.add( taskplanner_admin_isActive );
            permissions.add( configuration_isActive );
            permissions.add( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
            permissions.add( dataSourceManager_isActive );
            groupManager.updateGroupPermissions( userGroupID, Collections.emptySet(), permissions );

            // add taskplanner and scheduler permissions to all editable groups
            groupManager.getAllGroups()
                .stream()
                .filter( group -> isEditableGroupType( group.getType() ) )
                .forEach( group -> {
                    // The set still holds the six all-users permissions. Clearing it first makes
                    // sure each editable group is given only the scheduler and task planner
                    // permissions.
                    permissions.clear();
                    permissions.add( scheduler_isActive );
                    permissions.add( taskplanner_isActive );
                    permissions.add( taskplanner_admin_isActive );
                    groupManager.updateGroupPermissions( group.getID(), Collections.emptySet(), permissions );
                } );

        } catch( Throwable e ) {
            // Any throwable, including runtime errors, is logged and wrapped as a
            // MigrationException, which the setup step then turns into a StepExecutionException.
            SetupLogger.LOGGER.error( "[Permissions] Failed to migrate permissions from Database to Usergroups." );
            SetupLogger.LOGGER.error( e );
            throw new MigrationException( e );
        } finally {
            // Dropping the table runs after both success and failure. A failed drop is only
            // logged, so it never hides the original exception or a successful migration.
            try {
                if( table != null ) {
                    table.dropTempTable();
                }
            } catch( SQLException e ) {
                SetupLogger.LOGGER.error( "[Permissions] Failed to drop temp migration table." );
                SetupLogger.LOGGER.error( e );
            }
        }
    }

    /**
     * groups of this type can be used to add permissions
     * @param groupType the type
     * @return is editable?
     */
    private boolean isEditableGroupType( GroupType groupType ) {
        // A group type counts as editable only if some registered GroupTypeDef has that type and
        // lacks the PreventPermissionEditing restriction. A type with no registered definition is
        // treated as not editable.
        return ServerPluginManager.getInstance().get( GroupTypeDef.class ).stream().anyMatch(
            type -> type.getGroupType().equals(
                groupType ) && !type.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventPermissionEditing ) );
    }

}
