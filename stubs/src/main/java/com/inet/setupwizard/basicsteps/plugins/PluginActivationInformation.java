// Stand-in for the platform's plugin activation information, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.plugins;

import java.util.List;
import java.util.Map;

/**
 * Tells the setup which plugins to switch on or remove, given which plugins are active.
 */
public interface PluginActivationInformation {

    /**
     * @param activationMap the active state by plugin id
     * @return the ids of the plugins to switch on
     */
    List<String> getPluginsToActivate( Map<String, Boolean> activationMap );

    /**
     * @param activationMap the active state by plugin id
     * @return the ids of the plugins to remove
     */
    List<String> getPluginsToRemove( Map<String, Boolean> activationMap );
}
