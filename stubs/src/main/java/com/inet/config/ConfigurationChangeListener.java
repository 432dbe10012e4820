// Stand-in for the platform's configuration change listener, written from the program's calls; not the maker's code.
package com.inet.config;

import java.util.EventListener;

/**
 * Listens for changes of the configurations.
 */
public interface ConfigurationChangeListener extends EventListener {

    /**
     * Called after a change.
     * @param event the change
     */
    void configurationChanged( ConfigurationChangeEvent event );
}
