package com.inet.helpdesk.plugins.setupwizard.migrators.addons;

import com.inet.helpdesk.config.ConfigList;

/**
 * Represents a simple list of old addon configuration
 */
public class AddonConfigList extends ConfigList<AddonConfig>
{
}
