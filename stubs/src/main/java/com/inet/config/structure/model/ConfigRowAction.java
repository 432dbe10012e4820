// Stand-in for the platform's configuration UI model (the editor of a table row), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The editor of a row of an item list: a category with property groups, their properties and conditions.
 */
public class ConfigRowAction {

    private final ConfigAction                            action;

    private final ConfigCondition                         condition;

    private final ConfigCategory                          category;

    private final ArrayList<ConfigPropertyGroup>          propertyGroups;

    private final HashMap<String, List<ConfigProperty>>   properties;

    private final ArrayList<ConfigConditionAction>        conditions;

    private boolean                                       addMultipleEntriesAllowed;

    /**
     * @param action the button that opens the editor, null for the edit of an existing row
     * @param condition the condition under which the action is possible, can be null
     * @param category the category of the editor
     * @param propertyGroups the property groups
     * @param properties the properties by property group key
     * @param conditions the conditions of the editor
     */
    public ConfigRowAction( ConfigAction action, ConfigCondition condition, ConfigCategory category, ArrayList<ConfigPropertyGroup> propertyGroups,
                            HashMap<String, List<ConfigProperty>> properties, ArrayList<ConfigConditionAction> conditions ) {
        this.action = action;
        this.condition = condition;
        this.category = category;
        this.propertyGroups = propertyGroups;
        this.properties = properties;
        this.conditions = conditions;
    }

    /** @return the button that opens the editor */
    public ConfigAction getAction() {
        return action;
    }

    /** @return the condition of the action */
    public ConfigCondition getCondition() {
        return condition;
    }

    /** @return the category of the editor */
    public ConfigCategory getCategory() {
        return category;
    }

    /** @return the property groups */
    public ArrayList<ConfigPropertyGroup> getPropertyGroups() {
        return propertyGroups;
    }

    /** @return the properties by property group key */
    public HashMap<String, List<ConfigProperty>> getProperties() {
        return properties;
    }

    /** @return the conditions of the editor */
    public ArrayList<ConfigConditionAction> getConditions() {
        return conditions;
    }

    /** @param allowed whether several rows can be added at once */
    public void setAddMultipleEntriesAllowed( boolean allowed ) {
        this.addMultipleEntriesAllowed = allowed;
    }
}
