// Stand-in for the platform's configuration UI model (an action bound to a condition), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * What the configuration dialog does with a property while a condition holds.
 */
public class ConfigConditionAction {

    /** The actions. */
    public enum Action {
        Visible, Enable, SetValue
    }

    private final Action          action;

    private final String          key;

    private final ConfigCondition condition;

    private final String          value;

    /**
     * @param action the action
     * @param key the key of the property
     * @param condition the condition
     */
    public ConfigConditionAction( Action action, String key, ConfigCondition condition ) {
        this( action, key, condition, null );
    }

    /**
     * @param action the action
     * @param key the key of the property
     * @param condition the condition
     * @param value the value to set, for {@link Action#SetValue}
     */
    public ConfigConditionAction( Action action, String key, ConfigCondition condition, String value ) {
        this.action = action;
        this.key = key;
        this.condition = condition;
        this.value = value;
    }

    /** @return the action */
    public Action getAction() {
        return action;
    }

    /** @return the key of the property */
    public String getKey() {
        return key;
    }

    /** @return the condition */
    public ConfigCondition getCondition() {
        return condition;
    }

    /** @return the value to set */
    public String getValue() {
        return value;
    }
}
