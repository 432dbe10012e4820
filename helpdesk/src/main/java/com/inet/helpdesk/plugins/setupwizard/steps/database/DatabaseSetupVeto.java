package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.setupwizard.SetupWizardPlugin;

/**
 * {@link VetoPower} with the {@link DatabaseSetupVeto#DATABASE_VETO_TYPE}. If the setup step has pending tasks, the
 * veto is held while the step reports an open Hds connection (see {@link DatabaseSetupStep#hasHdsConnection()}).
 * Once there is no open connection the veto gets completed.
 *
 */
public class DatabaseSetupVeto implements VetoPower {

    /**
     * The veto type for database setup.
     */
    public static final VetoType DATABASE_VETO_TYPE = new VetoType( "database-setup", 100 );

    /**
     * The step whose pending tasks and HDS connection state drive this veto.
     */
    private DatabaseSetupStep setupStep;

    /**
     * Created at most once, by the first checkForVeto call that finds pending tasks.
     */
    private VetoSemaphore veto;

    /**
     * Create a new instance
     *
     * @param setupStep step to check if we need to init the database
     */
    public DatabaseSetupVeto( DatabaseSetupStep setupStep ) {
        this.setupStep = setupStep;
    }

    @Override
    public VetoSemaphore checkForVeto() {
        // No pending tasks means no veto is returned and no watcher thread is started.
        if( !setupStep.hasPendingTasks() ) {
            return null;
        } else if( veto != null ) {
            // Only one veto per instance. A second call while tasks are still pending throws.
            throw new IllegalStateException( "CheckForVeto has alreay been called!" );
        }

        veto = new VetoSemaphore( HelpDeskSetupWizardPlugin.MSG );
        veto.setStatusMessage( "db.veto.msg" );
        startWatcher();

        return veto;
    }

    private void startWatcher() {
        Thread thread = new Thread( () -> {
            // Polls every 3 seconds until the step reports no HDS connection, then completes the
            // veto.
            while( setupStep.hasHdsConnection() ) {
                try
                {
                    Thread.sleep( 3000 );
                }
                catch( InterruptedException e )
                {
                    // An interrupt is logged and polling continues; it does not end the watcher.
                    SetupWizardPlugin.LOGGER.error( e );
                }
            }
            completeVeto();
        }, "Setup HD Database Veto" );
        // A daemon thread, so the watcher never keeps the JVM alive.
        thread.setDaemon( true );
        thread.start();
    }

    @Override
    public VetoType getType() {
        return DATABASE_VETO_TYPE;
    }

    /**
     * Complete this veto and permit the shutdown.
     */
    public void completeVeto() {
        // Does nothing if checkForVeto never created a veto.
        if( veto != null ) {
            veto.setStatusPercentage( 100 );
            veto.complete( null );
        }
    }

}
