/*
 * Reports to the backup veto mechanism the keys of two settings: the proxy setup metadata and the
 * last migrated version.
 */
package com.inet.helpdesk.plugins.maintenance.server.backup;

import com.inet.config.ConfigKey;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.maintenance.api.backup.ConfigurationBackupVeto;

import java.util.HashSet;
import java.util.Set;

/**
 * Backup veto of the core configuration
 */
public class HelpDeskConfigurationBackupVeto implements ConfigurationBackupVeto
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getVetoProperties()
    {
        // A new set is built on each call, so a caller may change it without affecting later
        // results.
        Set<String> properties = new HashSet<>();

        properties.add( ConfigKey.SETUP_PROXY_METADATA.getKey() );
        properties.add( HDConfigKeys.SETUP_LAST_MIGRATED_VERSION.getKey() );
        return properties;
    }
}
