// Stand-in for the platform's maintenance helper, written from the program's calls; not the maker's code.
package com.inet.maintenance.api;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

/**
 * Helpers for maintenance tasks.
 */
public class MaintenanceHelper {

    /**
     * @return the configuration the server runs with
     */
    public static Configuration getCurrentConfiguration() {
        return ConfigurationManager.getInstance().getCurrent();
    }
}
