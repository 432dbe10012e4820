package com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect;

import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;

/**
 * Gives access to the asset field settings manager. Only to be called when the inventory plugin is loaded.
 */
public class AssetFieldSettingsProvider
{

    /**
     * Obtains the asset field settings manager.
     * 
     * @return The field settings manager.
     */
    public static AbstractFieldSettingsManager<?, ?> getAssetSettingsManager()
    {
        // AssetFieldSettingsManager belongs to the inventory plugin. SqlSelectMigrationStep checks
        // that the plugin is loaded before calling this.
        return AssetFieldSettingsManager.getInstance();
    }

}
