// Stand-in for the platform's builder of configuration conditions, written from the program's calls; not the maker's code.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigCondition.Operation;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigConditionAction.Action;

/**
 * Builds conditions and the actions bound to them.
 */
public class ConditionGenerator {

    /** @return a builder of a condition */
    public Builder createCondition() {
        return new Builder();
    }

    /** @return a condition that always holds */
    public ConfigCondition alwaysTrue() {
        return ConfigCondition.TRUE;
    }

    /** @return a condition that never holds */
    public ConfigCondition alwaysFalse() {
        return ConfigCondition.FALSE;
    }

    /**
     * @param condition the condition
     * @param key the key of the property
     * @return the action that shows the property while the condition holds
     */
    public ConfigConditionAction visibleActionFor( ConfigCondition condition, String key ) {
        return new ConfigConditionAction( Action.Visible, key, condition );
    }

    /**
     * @param condition the condition
     * @param key the key of the property
     * @return the action that shows the property while the condition holds
     */
    public ConfigConditionAction visibleActionFor( ConfigCondition condition, ConfigKey key ) {
        return visibleActionFor( condition, key.getKey() );
    }

    /**
     * @param condition the condition
     * @param key the key of the property
     * @return the action that enables the property while the condition holds
     */
    public ConfigConditionAction enableActionFor( ConfigCondition condition, String key ) {
        return new ConfigConditionAction( Action.Enable, key, condition );
    }

    /**
     * @param condition the condition
     * @param key the key of the property
     * @return the action that enables the property while the condition holds
     */
    public ConfigConditionAction enableActionFor( ConfigCondition condition, ConfigKey key ) {
        return enableActionFor( condition, key.getKey() );
    }

    /** Builds a condition. */
    public static class Builder {

        /**
         * @param key the key of a property
         * @return the builder of a comparison of its value
         */
        public PropertyBuilder property( String key ) {
            return new PropertyBuilder( key );
        }

        /**
         * @param key the key of a property
         * @return the builder of a comparison of its value
         */
        public PropertyBuilder property( ConfigKey key ) {
            return new PropertyBuilder( key.getKey() );
        }

        /**
         * @param conditions conditions
         * @return a condition that holds if all hold
         */
        public ConfigCondition and( ConfigCondition... conditions ) {
            return new ConfigCondition( Operation.And, (Object[])conditions );
        }

        /**
         * @param conditions conditions
         * @return a condition that holds if one holds
         */
        public ConfigCondition or( ConfigCondition... conditions ) {
            return new ConfigCondition( Operation.Or, (Object[])conditions );
        }

        /**
         * @param condition a condition
         * @return a condition that holds if the given does not
         */
        public ConfigCondition not( ConfigCondition condition ) {
            return new ConfigCondition( Operation.Not, condition );
        }
    }

    /** Builds the comparison of a property's value. */
    public static class PropertyBuilder {

        private final String key;

        PropertyBuilder( String key ) {
            this.key = key;
        }

        /** @return the builder of the compared value for equality */
        public ValueBuilder equals() {
            return new ValueBuilder( Operation.Equals, key );
        }

        /** @return the builder of the compared value for being one of a JSON array */
        public ValueBuilder isIn() {
            return new ValueBuilder( Operation.In, key );
        }
    }

    /** Takes the compared value. */
    public static class ValueBuilder {

        private final Operation operation;

        private final String    key;

        ValueBuilder( Operation operation, String key ) {
            this.operation = operation;
            this.key = key;
        }

        /**
         * @param value the compared value
         * @return the condition
         */
        public ConfigCondition value( String value ) {
            return new ConfigCondition( operation, key, value );
        }

        /**
         * @param value the compared value, compared by its text
         * @return the condition
         */
        public ConfigCondition value( Object value ) {
            return value( value == null ? null : value.toString() );
        }
    }
}
