// Stand-in for the platform's extension of the user field settings dialog, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.user.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.fieldsettings.api.model.GenericFieldSetting;

/**
 * Adds properties and conditions to the editor of user field settings. Plugins register it at the plugin
 * manager.
 */
public interface UserFieldSettingsPropertyExtension {

    /**
     * @param propertyList the properties of the row editor
     */
    void addProperties( List<ConfigProperty> propertyList );

    /**
     * @param conditions the conditions of the row editor
     */
    void addConditions( ArrayList<ConfigConditionAction> conditions );

    /**
     * @param rowProps the values of a row
     * @param setting the setting of the row
     */
    void patchRowProperties( Map<String, String> rowProps, GenericFieldSetting setting );

    /** @return the order among the extensions */
    int getOrder();
}
