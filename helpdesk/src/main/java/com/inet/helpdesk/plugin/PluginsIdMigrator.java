package com.inet.helpdesk.plugin;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;

/**
 * Migrates the ids of plugins in the configuration entry "plugins.activated" before the plugins start. The
 * plugins of this version keep the ids of the configurations they read, so there is nothing to change.
 */
public class PluginsIdMigrator implements ConfigurationMigrator {

    @Override
    public void migrate( Configuration config ) {
        // no plugin id of this version was renamed
    }
}
