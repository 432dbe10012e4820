/*
 * Holds database upgrade actions, each paired with a condition, and runs every action whose
 * condition passes when the database step calls run. The static block fills the shared map once at
 * class load. It adds four unconditional column drops built from one factory lambda, and one
 * new-installation action that puts the admin account into the admin group. Conditions receive the
 * connection factory, and actions also get the step, whose progress listener the admin action
 * passes on while waiting.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Database actions that are run in the database step if their condition is met
 */
public class DatabaseUpgradeActions
{
    /**
     * Decides for each run whether its paired action applies; an SQLException it throws leaves run
     * and skips the remaining entries.
     */
    private interface DatabaseActionCondition
    {
        boolean check( DatabaseConnectionFactory connectionFactory ) throws SQLException;
    }

    private interface DatabaseAction
    {
        void run( DatabaseConnectionFactory connectionFactory, DatabaseSetupStep step ) throws SQLException;
    }

    /**
     * Keys are separate condition lambdas compared by identity, so each put adds its own entry; a
     * HashMap has no fixed iteration order, so no action may rely on another having run first.
     */
    private static Map<DatabaseActionCondition, DatabaseAction> actions;

    /**
     * Run the available database actions if their precondition is met.
     *
     * @param connectionFactory
     *            to generate the connections to the database
     * @param step
     *            the database step
     * @throws SQLException
     */
    public static void run( DatabaseConnectionFactory connectionFactory, DatabaseSetupStep step )
        throws SQLException
    {
        for( Map.Entry<DatabaseActionCondition, DatabaseAction> action : actions.entrySet() )
        {
            if( action.getKey().check( connectionFactory ) )
            {
                // An SQLException from an action also ends run, so later entries are not
                // attempted.
                action.getValue().run( connectionFactory, step );
            }
        }
    }

    static
    {
        actions = new HashMap<DatabaseUpgradeActions.DatabaseActionCondition, DatabaseAction>();
        // Builds a drop-column action for one table and column; every failure, including a missing
        // driver class while opening the connection, is swallowed, so a rerun after the column is
        // gone never fails the step.
        BiFunction<String, String, DatabaseAction> dropColumn =
            ( table, column ) -> ( connectionFactory, dbStep ) -> {
                try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
                     Statement statement = connection.createStatement() )
                {
                    statement.executeUpdate( String.format( "ALTER TABLE %s DROP COLUMN %s", table, column ) );
                }
                catch( ClassNotFoundException | SQLException ignore )
                {
                    // the column may already be dropped
                }
            };

        actions.put( (c) -> true, dropColumn.apply( "tblRessourcen", "Info" ) );
        actions.put( (c) -> true, dropColumn.apply( "tblItilKnown", "Publisher" ) );
        actions.put( (c) -> true, dropColumn.apply( "tblItilLinks", "Ersteller" ) );
        actions.put( (c) -> true, dropColumn.apply( "tblFreeLinks", "Ersteller" ) );
        // Only on a new installation: it waits on the user manager first, then ensures the
        // built-in admin account is in the admin group.
        actions.put( (c) -> SetupModeDetector.isMode( InstallationMode.NEW_INSTALLATION ),
                    ( c, dbStep ) -> {
                        UserManagerWait.waitForUserManagerVeto( dbStep.getStepExecutionProgressListener(), dbStep );
                        // make sure the admin is in the admin group
                        GUID adminGUID = HelpDeskUserManager.ADMIN_ACCOUNT_ID;
                        // A missing admin account is only logged, and the action returns normally,
                        // so the database step still succeeds.
                        if( UserManager.getInstance().getUserAccount( adminGUID ) == null )
                        {
                            // log an error here but do not fail the step
                            SetupLogger.LOGGER.error( "[Database] No Admin account can be found!" );
                            return;
                        }
                        UserGroupManager.getInstance().addUserToGroup( adminGUID, UsersAndGroups.GROUPID_ADMIN,
                                                                       new MembershipType[0] );
                    } );

    }
}
