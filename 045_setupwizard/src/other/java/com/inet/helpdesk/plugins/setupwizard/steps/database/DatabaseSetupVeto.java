/*
 * Raises a database-setup veto while the database setup step still has pending tasks. checkForVeto
 * returns null when nothing is pending. Otherwise it creates a status semaphore and starts a
 * daemon thread that polls the step every three seconds and completes the semaphore once the tasks
 * are gone. An instance supports one veto only, and a second call while tasks are still pending
 * throws.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.setupwizard.SetupWizardPlugin;

public class DatabaseSetupVeto implements VetoPower {

    private DatabaseSetupStep taskSource;

    public final static VetoType DATABASE_VETO_TYPE = new VetoType("database-setup", 100);

    private VetoSemaphore vetoSemaphore;

    public DatabaseSetupVeto(DatabaseSetupStep taskSource)
    {
        this.taskSource = taskSource;
    }

    @Override
    public VetoSemaphore checkForVeto()
    {
        if (!taskSource.hasPendingTasks())
        {
            return null;
        }
        // Checked after the pending test, so a repeated call when nothing is pending still returns
        // null instead of throwing.
        if( vetoSemaphore != null )
        {
            throw new IllegalStateException( "CheckForVeto has alreay been called!" );
        }
        // The semaphore is assigned before the watcher starts, so finish on that thread finds it.
        vetoSemaphore = new VetoSemaphore(HelpDeskSetupWizardPlugin.MSG);
        vetoSemaphore.setStatusMessage("db.veto.msg");
        startPendingTasksWatcher();
        return vetoSemaphore;
    }

    private void startPendingTasksWatcher()
    {
        final Thread thread = new Thread(() -> {
            while (taskSource.hasPendingTasks())
            {
                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt is only logged, and the loop keeps polling until no tasks
                    // remain.
                    SetupWizardPlugin.LOGGER.error( e );
                }
            }
            finish();
        }, "Setup HD Database Veto");
        thread.setDaemon( true );
        thread.start();
    }

    @Override
    public VetoType getType()
    {
        return DATABASE_VETO_TYPE;
    }

    /**
     * Completes the veto semaphore if one was created.
     */
    public void finish()
    {
        // Without a prior veto there is no semaphore, so calling finish then does nothing.
        if( vetoSemaphore != null )
        {
            vetoSemaphore.setStatusPercentage(100);
            vetoSemaphore.complete(null);
        }
    }
}
