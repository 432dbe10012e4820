// Stand-in for the platform's user folder migration step, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.persistence.user;

import java.util.Map;

import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The setup step that moves the per user data of an older version (kept by user name) to the user accounts.
 */
public class MigratePersistenceUserNameToIdStep extends AutoSetupStep {

    /** The key of the step. */
    public static final StepKey KEY = new StepKey( "migratePersistenceUserNameToId" );

    private final AvatarMigratorFacade avatars;

    /**
     * @param onlyOnce true if the step may run only once
     * @param avatars moves the user pictures
     */
    public MigratePersistenceUserNameToIdStep( boolean onlyOnce, AvatarMigratorFacade avatars ) {
        this.avatars = avatars;
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "User data";
    }

    @Override
    public boolean hasPendingTasks() {
        return avatars.haveAvatarToMigrate();
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 4300 );
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> metaData ) throws StepExecutionException {
        UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
        avatars.migrateAvatar( UserManager.getInstance() );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return this::getStepDisplayName;
    }
}
