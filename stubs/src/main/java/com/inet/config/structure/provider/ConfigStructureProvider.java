// Stand-in for the platform's provider of configuration structure, written from the program's calls; not the maker's code.
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.list.PairList;
import com.inet.permissions.Permission;

/**
 * Adds groups, categories, property groups and properties to the configuration structure, validates and
 * saves them. Plugins register it at the plugin manager.
 */
public interface ConfigStructureProvider {

    /**
     * @param groups the groups to add to
     * @param advanced whether the advanced view is shown
     * @param settings the values of the dialog
     */
    void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param categories the categories to add to
     * @param groupKey the group
     * @param advanced whether the advanced view is shown
     * @param settings the values of the dialog
     */
    void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param categoryKey a category
     * @return its icon or null
     */
    URL getCategoryIcon( String categoryKey );

    /**
     * @param propertyGroups the property groups to add to
     * @param categoryKey the category
     * @param advanced whether the advanced view is shown
     * @param settings the values of the dialog
     */
    void addPropertyGroupsTo( Set<ConfigPropertyGroup> propertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param properties the properties to add to
     * @param propertyGroupKey the property group
     * @param advanced whether the advanced view is shown
     * @param settings the values of the dialog
     */
    void addPropertiesTo( Set<ConfigProperty> properties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param conditions the conditions to add to
     * @param categoryKey the category
     * @param advanced whether the advanced view is shown
     * @param settings the values of the dialog
     */
    void addConditionsTo( List<ConfigConditionAction> conditions, String categoryKey, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param categoryKey the category
     * @param messages the messages to add to
     * @param conditions the conditions to add to
     * @param settings the values of the dialog
     */
    void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings );

    /**
     * @param key the key
     * @param value the value
     * @param settings the values of the dialog
     * @return whether the value was saved
     */
    ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings );

    /**
     * @param actionKey the action
     * @param messages the messages to add to
     * @param settings the values of the dialog
     */
    void action( String actionKey, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings );

    /**
     * @param key the key of a select property
     * @param filter the filter text
     * @param settings the values of the dialog
     * @return the entries, or null if the key is not of this provider
     */
    List<LocalizedKey> getSelectValues( String key, String filter, ConfigStructureSettings settings );

    /**
     * @param advanced whether the advanced view is shown
     * @param settings the values of the dialog
     * @return the categories to hide: group key and category key
     */
    PairList<String, String> getCategoryVetoes( boolean advanced, ConfigStructureSettings settings );

    /** @return the permissions needed for the structure of this provider, null for the default */
    Permission[] getRequiredPermissions();
}
