// Stand-in for the platform's configuration modification event, written from the program's calls; not the maker's code.
package com.inet.config;

import java.util.List;

/**
 * Tells which values of a configuration were changed (type 2).
 */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent {

    private final List<String> changedKeys;

    /**
     * @param config the changed configuration
     * @param isCurrent whether it is the current configuration
     * @param changedKeys the keys whose values changed
     */
    public ConfigurationModificationEvent( Configuration config, boolean isCurrent, List<String> changedKeys ) {
        super( 2, config, isCurrent );
        this.changedKeys = changedKeys;
    }

    /** @return the keys whose values changed */
    public List<String> getChangedKeys() {
        return changedKeys;
    }
}
