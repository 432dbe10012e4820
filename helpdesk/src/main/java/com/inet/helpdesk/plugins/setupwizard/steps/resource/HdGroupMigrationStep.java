/*
 * A setup step that moves help desk permission groups and their members from two legacy database
 * tables into the user group manager, then drops both tables. execute runs the migration only when
 * hasPendingTasks reports work, and first waits on UserManagerWait before touching groups. migrate
 * does all of its work inside one database transaction. For each row of tblPermissionGroups it
 * creates a group, or reuses an existing one of the same name and type. It then loads that group's
 * user IDs, maps them to accounts and sets them as the group's members. The two legacy tables are
 * dropped only after every group has been processed.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.resource;

import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.HdDatabaseCheck;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Migrates the old help desk permission groups and their members to the user group manager.
 */
public class HdGroupMigrationStep extends AutoSetupStep
{

    /**
     * The key of this step.
     */
    public static final StepKey KEY = new StepKey( "HdGroupMigration" );

    /**
     * Supplies every connection this step opens: the table check in hasPendingTasks and the single
     * connection used by migrate.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Create the group migration step.
     *
     * @param connectionFactory database to migrate
     */
    public HdGroupMigrationStep( DatabaseConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    /**
     * Returns the display name of this step.
     */
    public String getStepDisplayName()
    {
        return HelpDeskSetupWizardPlugin.MSG.getMsg( "hdGroupMigration.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        try
        {
            // The membership table marks pending work, and migrate drops it on success, so a
            // completed run makes this return false from then on.
            return HdDatabaseCheck.tableExists( connectionFactory, "tblPermissionGroupMemberships" );
        }
        catch( ClassNotFoundException | SQLException e )
        {
            // A failed check counts as pending so the step still runs; if the database is still
            // unreachable, migrate then reports the failure as a StepExecutionException.
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        if( hasPendingTasks() )
        {
            // Blocks until the user manager gives way, so that no UserGroupManager call below runs
            // too early.
            UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
            SetupLogger.LOGGER.info( "[HDGroupMigration] Migrate HelpdeskGroups to UserGroupManager" );
            migrate();
        }
        else
        {
            SetupLogger.LOGGER.info( "[HDGroupMigration] Nohing to do now" );
        }
    }

    private void migrate() throws StepExecutionException
    {
        try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration())
        {
            // The group loop and both DROP statements run in one transaction, so an exception in
            // any group leaves the legacy tables in place for a later run.
            DatabaseTransactionUtils.executeAsTransaction( connection, con -> {

                UserGroupManager groupManager = UserGroupManager.getInstance();
                try (Statement statement = con.createStatement())
                {
                    try (ResultSet resultSet = statement.executeQuery( "SELECT name, groupId FROM tblPermissionGroups" ))
                    {
                        // Prepared once and reused for every group, with only the groupId
                        // parameter rebound on each pass.
                        try (PreparedStatement psMemberShipLoad = connection
                                .prepareStatement( "SELECT userId FROM tblPermissionGroupMemberships WHERE groupId = ?" ))
                        {
                            while( resultSet.next() )
                            {
                                String groupName = resultSet.getString( "name" );
                                int groupId = resultSet.getInt( "groupId" );
                                // The name match ignores case, so "administrators" or
                                // "ADMINISTRATORS" gets the admin group type; any other name, such
                                // as "Support", gets the standard type.
                                GroupType groupType = groupName.equalsIgnoreCase( "Administrators" ) ? UsersAndGroups.GROUPTYPE_ADMIN
                                        : UsersAndGroups.GROUPTYPE_STANDARD;
                                GUID groupGuid;
                                try
                                {
                                    // createGroup signals a name clash with
                                    // IllegalArgumentException, which the catch below treats as an
                                    // already existing group.
                                    groupGuid = groupManager.createGroup( groupName, groupType, new MutableUserGroupData() );
                                    SetupLogger.LOGGER.info( "[HDGroupMigration] Created group " + groupName );
                                }
                                catch( IllegalArgumentException illegalArgumentException )
                                {
                                    // The lookup uses the same name and type as the failed create.
                                    // If nothing is found, the IllegalStateException aborts the
                                    // whole transaction instead of skipping the group.
                                    UserGroupInfo existingGroup = groupManager.getGroup( groupName, groupType );
                                    if( existingGroup == null )
                                        throw new IllegalStateException( "Group " + groupName
                                                + " cannot be created but does not exist!", illegalArgumentException );

                                    groupGuid = existingGroup.getID();
                                    SetupLogger.LOGGER.info( "[HDGroupMigration] Found existing group " + groupName );
                                }

                                psMemberShipLoad.setInt( 1, groupId );
                                ResultSet memberShipSet = psMemberShipLoad.executeQuery();
                                // Keys are new account IDs and each value is an empty set, so a
                                // group whose users all lack accounts ends up with an empty map.
                                Map members = new HashMap<>();
                                while( memberShipSet.next() )
                                {
                                    int userId = memberShipSet.getInt( "userId" );
                                    UserAccount userAccount = HDUsersAndGroups.getUserAccount( userId );
                                    // An old user ID with no matching account is logged and
                                    // skipped. The group still gets its remaining members.
                                    if( userAccount == null )
                                    {
                                        SetupLogger.LOGGER.error(
                                                String.format( "[HDGroupMigration] No user account exists for old id %d",
                                                        userId ) );
                                    }
                                    else
                                    {
                                        members.put( userAccount.getID(), Collections.emptySet() );
                                    }
                                }
                                // Passes the collected members as the first map and an empty map
                                // as the second; the logged count is the size of the collected
                                // map.
                                groupManager.updateGroupMembers( groupGuid, members, Collections.emptyMap() );
                                SetupLogger.LOGGER.info( String.format(
                                        "[HDGroupMigration] Updated members of group %s: added %d members", groupName,
                                        members.size() ) );
                            }
                        }
                    }
                }
                // Drops the membership table first, because hasPendingTasks checks for that table.
                try (Statement statement = con.createStatement())
                {
                    // finally delete old tables
                    statement.executeUpdate( "Drop table tblPermissionGroupMemberships" );
                }
                try (Statement statement = con.createStatement())
                {
                    // finally delete old tables
                    statement.executeUpdate( "Drop table tblPermissionGroups" );
                }
                // The transaction callback has no result to return, so it returns null.
                return null;
            } );
        }
        catch( SQLException | ClassNotFoundException e )
        {
            // Connection or driver failures, including those raised by the transaction, reach the
            // wizard as a StepExecutionException.
            throw new StepExecutionException( e );
        }
    }

    /**
     * Returns the priority of this step.
     */
    public SetupStepPriority getPriority()
    {
        return StepPriorities.PRIORITY_126;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        // The message is looked up each time the getter is called, not when this method runs.
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "hdGroupMigration.executionMessage" );
    }
}
