// Stand-in for the platform's maintenance mode, written from the program's calls; not the maker's code.
package com.inet.persistence;

import com.inet.plugin.ServerPluginManager;

/**
 * The maintenance state of the server. While it is not {@link #NONE}, background jobs pause.
 */
public enum MaintenanceMode {

    /** Normal operation. */
    NONE,

    /** A maintenance job (backup, restore, data migration) runs. */
    RUNNING;

    private static volatile MaintenanceMode state = NONE;

    /**
     * Returns the current state.
     * @return the state
     */
    public static MaintenanceMode getState() {
        return state;
    }

    /**
     * Enters the maintenance mode: the registered listeners shut down what runs in normal operation.
     */
    public static void start() {
        state = RUNNING;
        for( MaintenanceModeListener listener : ServerPluginManager.getInstance().get( MaintenanceModeListener.class ) ) {
            listener.shutdown();
        }
    }

    /**
     * Leaves the maintenance mode.
     */
    public static void finish() {
        state = NONE;
    }
}
