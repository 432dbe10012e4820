// Stand-in for the platform's short builder of configuration conditions, written from the program's calls; not the maker's code.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigCondition.Operation;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigConditionAction.Action;

/**
 * Builds conditions and actions starting from a property: {@code prop( "a" ).equalTo( "x" )},
 * {@code prop( "b" ).visibleIf( condition )}.
 */
public final class ConditionGenerator2 {

    private ConditionGenerator2() {
    }

    /**
     * @param key the key of a property
     * @return the property
     */
    public static Prop prop( String key ) {
        return new Prop( key );
    }

    /**
     * @param key the key of a property
     * @return the property
     */
    public static Prop prop( ConfigKey key ) {
        return new Prop( key.getKey() );
    }

    /**
     * @param condition a condition
     * @return a condition that holds if the given does not
     */
    public static ConfigCondition not( ConfigCondition condition ) {
        return new ConfigCondition( Operation.Not, condition );
    }

    /** A property of the dialog. */
    public static class Prop {

        private final String key;

        Prop( String key ) {
            this.key = key;
        }

        /**
         * @param value a value, compared by its text
         * @return the condition that the property has the value
         */
        public ConfigCondition equalTo( Object value ) {
            return new ConfigCondition( Operation.Equals, key, value == null ? null : value.toString() );
        }

        /**
         * @param condition the condition
         * @return the action that shows the property while the condition holds
         */
        public ConfigConditionAction visibleIf( ConfigCondition condition ) {
            return new ConfigConditionAction( Action.Visible, key, condition );
        }

        /**
         * @param condition the condition
         * @return the action that enables the property while the condition holds
         */
        public ConfigConditionAction enableIf( ConfigCondition condition ) {
            return new ConfigConditionAction( Action.Enable, key, condition );
        }

        /**
         * @param condition the condition
         * @param value the value
         * @return the action that sets the property to the value when the condition holds
         */
        public ConfigConditionAction setValueActionIf( ConfigCondition condition, String value ) {
            return new ConfigConditionAction( Action.SetValue, key, condition, value );
        }
    }
}
