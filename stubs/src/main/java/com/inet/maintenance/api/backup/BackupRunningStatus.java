// Stand-in for the platform's backup running status, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.backup;

/**
 * The state of a running backup or restore.
 */
public class BackupRunningStatus {

    private volatile boolean cancelled;

    private volatile String currentTask;

    /**
     * Asks the running tasks to stop.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * @return true if the tasks should stop
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * @param currentTask the key of the running task
     */
    public void setCurrentTask( String currentTask ) {
        this.currentTask = currentTask;
    }
}
