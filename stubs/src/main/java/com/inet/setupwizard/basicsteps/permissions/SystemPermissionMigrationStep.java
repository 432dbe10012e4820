// Stand-in for the platform's system permission migration step, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.permissions;

import java.util.Map;
import java.util.function.Predicate;

import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * Moves permissions of groups of an older version to the current groups. The stand-in finds no permissions of an
 * older version, so it has no pending task.
 */
public abstract class SystemPermissionMigrationStep extends AutoSetupStep {

    /** The key of the step. */
    public static final StepKey KEY = new StepKey( "systempermissionmigration" );

    private final Predicate<UserGroupKey> groupFilter;

    /**
     * @param onlyOnce true if the step may run only once
     * @param groupFilter the groups whose permissions are moved
     */
    public SystemPermissionMigrationStep( boolean onlyOnce, Predicate<UserGroupKey> groupFilter ) {
        this.groupFilter = groupFilter;
    }

    /**
     * Maps a group of the older version to a current group.
     * @param oldGroupType the type name of the old group
     * @param oldGroupName the name of the old group
     * @return the key of the current group, or null if there is none
     */
    protected UserGroupKey getCustomGroupKey( String oldGroupType, String oldGroupName ) {
        return null;
    }

    /**
     * @param groupKey the key of a group
     * @param groupManager the group manager
     * @return the group, or null
     */
    protected UserGroupInfo getGroup( UserGroupKey groupKey, UserGroupManager groupManager ) {
        return groupFilter.test( groupKey ) ? groupManager.getGroup( groupKey ) : null;
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "System permissions";
    }

    @Override
    public boolean hasPendingTasks() {
        return false;
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 4400 );
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> metaData ) throws StepExecutionException {
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return this::getStepDisplayName;
    }
}
