/*
 * A setup step that creates a user group for each non-deleted resource in tblRessourcen that has
 * no GroupUUID yet. hasPendingTasks counts such resources, and a failed count also counts as
 * pending. execute loads the same rows sorted by parent. It creates groups for top-level
 * resources, meaning a parent of 0, and remembers their GUIDs. It then creates each child's group
 * under its parent's group, found in that map or in the group manager. Failed creates and missing
 * parents are logged and skipped, so only SQL or driver errors stop the step.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.resource;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates user groups for the active resources that have no group yet.
 */
public class ResourceToGroupMigrationStep extends AutoSetupStep
{

    /**
     * The key of this step.
     */
    public static final StepKey KEY = new StepKey( "ResourceToGroupMigration" );

    /**
     * Source of connections for both the pending count and execute.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Create the resource migration step.
     *
     * @param connectionFactory database to migrate
     */
    public ResourceToGroupMigrationStep( DatabaseConnectionFactory connectionFactory )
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
        return HelpDeskSetupWizardPlugin.MSG.getMsg( "ResourceToGroupname.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        // A result of -1 from a failed query is also non-zero, so a database error makes the step
        // report pending work.
        return countUnmigratedResources() != 0;
    }

    /**
     * Counts the active resources without a group.
     *
     * @return the count, or -1 if the database cannot be queried
     */
    private int countUnmigratedResources()
    {
        // Uses the same filter as execute (not deleted, GroupUUID null), so the count matches the
        // rows execute will visit.
        try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement
                        .executeQuery( "SELECT count(ResID) FROM tblRessourcen WHERE geloescht = 0 AND GroupUUID IS NULL" ))
        {
            if( resultSet.next() )
            {
                return resultSet.getInt( 1 );
            }

            // A count query normally returns one row; no row is treated as nothing to migrate.
            return 0;
        }
        catch( ClassNotFoundException | SQLException | IllegalStateException e )
        {
            SetupLogger.LOGGER.debug( e );
            // The failure is logged only at debug level and becomes -1, which the caller reads as
            // pending.
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
    {
        // Waits for the user manager before any group is created, as the group migration step
        // does.
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
        try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration())
        {
            try (Statement statementLoadResource = connection.createStatement())
            {
                // ParentRes 0 sorts before any positive parent ID, so top-level groups are created
                // and recorded before rows that refer to them.
                try (ResultSet resourceSet = statementLoadResource.executeQuery(
                        "SELECT ResID, ParentRes FROM tblRessourcen WHERE geloescht = 0 AND GroupUUID IS NULL ORDER BY ParentRes" ))
                {
                    // Only groups created for top-level resources in this run are recorded here. The
                    // group of any other parent is looked up in the group manager.
                    Map<Integer, GUID> groupLookup = new HashMap<>();

                    while( resourceSet.next() )
                    {
                        int id = resourceSet.getInt( "ResID" );
                        // getInt returns 0 for a SQL NULL, so a resource with no ParentRes value
                        // is handled as top-level.
                        int parentId = resourceSet.getInt( "ParentRes" );
                        if( parentId == 0 )
                        {
                            // create the parent group
                            try
                            {
                                // The null third argument means no parent group; the GUID is kept
                                // so children can find it without asking the group manager.
                                GUID guid = ((IHelpDeskUserGroupManager)UserGroupManager.getInstance())
                                        .createGroupForExistingResource( id, false, null );
                                groupLookup.put( id, guid );
                            }
                            catch( Throwable e )
                            {
                                // A failed top-level create is only logged. The ID stays out of
                                // groupLookup, so each of its children later gets a missing-parent
                                // warning unless the group manager has a group for it.
                                SetupLogger.LOGGER.warn( e );
                                SetupLogger.LOGGER.warn( String.format(
                                        "[ResourceToGroups] Cannot convert Resource %d, probably exists already: %s", id,
                                        e.getMessage() ) );
                            }
                        }
                        else
                        {
                            // Example: a child with ParentRes 5 uses the GUID stored for resource
                            // 5 in this run, or else asks the group manager for resource 5's
                            // group.
                            GUID parentGroupId = groupLookup.get( parentId );
                            if( parentGroupId == null )
                            {
                                UserGroupInfo parentGroup = ((IHelpDeskUserGroupManager)UserGroupManager.getInstance())
                                        .getUserGroupInfoForResourceId( parentId );
                                parentGroupId = parentGroup != null ? parentGroup.getID() : null;
                            }
                            if( parentGroupId == null )
                            {
                                String message = String.format(
                                        "[ResourceToGroups] Cannot convert Resource %d, the parent resource %d is missing",
                                        id, parentId );
                                SetupLogger.LOGGER.warn( message );
                                // Missing parents are also recorded as step warnings, in addition
                                // to the log.
                                StepExecutionWarnings.get().warn( () -> message );
                            }
                            else
                            {
                                // Unlike a missing parent, a failed child create is only logged
                                // and is not added to the step warnings.
                                try
                                {
                                    ((IHelpDeskUserGroupManager)UserGroupManager.getInstance())
                                            .createGroupForExistingResource( id, false, parentGroupId );
                                }
                                catch( Throwable e )
                                {
                                    SetupLogger.LOGGER.warn( String.format(
                                            "[ResourceToGroups] Cannot convert Resource %d, probably exists already: %s",
                                            id, e.getMessage() ) );
                                }
                            }
                        }
                    }

                }
            }
        }
        catch( SQLException | ClassNotFoundException e )
        {
            // Only connection, query and driver errors abort the step.
            throw new StepExecutionException( e );
        }
    }

    /**
     * Returns the priority of this step.
     */
    public SetupStepPriority getPriority()
    {
        return StepPriorities.PRIORITY_120;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        // The message text is looked up only when the returned getter is called.
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "ResourceToGroupname.executionmessage" );
    }
}
