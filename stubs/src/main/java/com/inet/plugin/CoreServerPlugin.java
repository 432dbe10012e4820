// Stand-in for the platform's marker of the core plugin, written from the program's calls; not the maker's code.
package com.inet.plugin;

import com.inet.config.recovery.RecoveryLauncher;

/**
 * Marks the core plugin of an application, the one that is handed to {@link ServerPluginManager#init}.
 */
public interface CoreServerPlugin {

    /**
     * @return the launcher that starts the application's configuration on its own (recovery mode)
     */
    RecoveryLauncher getRecoveryLauncher();

    /**
     * @return the description of the application
     */
    ApplicationDescription getApplicationDescription();
}
