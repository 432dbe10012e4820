// Stand-in for the platform's backup task, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.backup;

import java.net.URL;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import com.inet.shared.utils.Version;

/**
 * A part of a backup that a plugin registers: it writes its data into a folder of the backup and restores it
 * from there.
 */
public interface BackupTask {

    /**
     * @return the key, also the name of the task's folder in the backup
     */
    String getKey();

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the icon
     */
    URL getIconURL();

    /**
     * @return true if the task can run on this server
     */
    default boolean isSupported() {
        return true;
    }

    /**
     * @return a warning to show before the task runs, or null
     */
    default String getWarningMessage() {
        return null;
    }

    /**
     * @param backupVersion the version of the server that made the backup
     * @return true if a backup of that version can be restored
     */
    default boolean isVersionSupportedForRestore( @Nonnull Version backupVersion ) {
        return true;
    }

    /**
     * Writes the task's data.
     * @param taskPath the folder of the task in the backup
     * @param runningStatus the state of the backup
     * @param contentInformation receives the description of what was written
     * @param progressUpdater receives the progress
     * @throws Throwable if it fails
     */
    void execute( Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater )
        throws Throwable;

    /**
     * Restores the task's data.
     * @param taskPath the folder of the task in the backup
     * @param runningStatus the state of the restore
     * @param progressUpdater receives the progress
     * @param backupVersion the version of the server that made the backup
     * @throws Throwable if it fails
     */
    default void restore( Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, @Nonnull Version backupVersion )
        throws Throwable {
        restore( taskPath, runningStatus, progressUpdater );
    }

    /**
     * Restores the task's data, for tasks that don't depend on the version of the backup.
     * @param taskPath the folder of the task in the backup
     * @param runningStatus the state of the restore
     * @param progressUpdater receives the progress
     * @throws Throwable if it fails
     */
    default void restore( Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater ) throws Throwable {
        throw new UnsupportedOperationException( "The backup task " + getKey() + " can't restore" );
    }
}
