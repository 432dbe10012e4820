// Stand-in for the platform's configuration UI model (a condition), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition on the values of the configuration dialog: an operation and its parameters (property keys,
 * values or other conditions).
 */
public class ConfigCondition {

    /** The operations. */
    public enum Operation {
        True, False, Equals, In, Not, And, Or
    }

    /** A condition that always holds. */
    public static final ConfigCondition TRUE  = new ConfigCondition( Operation.True );

    /** A condition that never holds. */
    public static final ConfigCondition FALSE = new ConfigCondition( Operation.False );

    private final Operation    operation;

    private final List<Object> params;

    /**
     * @param operation the operation
     * @param params its parameters; a single collection counts as the list of parameters
     */
    public ConfigCondition( Operation operation, Object... params ) {
        this.operation = operation;
        if( params.length == 1 && params[0] instanceof List ) {
            this.params = new ArrayList<>( (List<?>)params[0] );
        } else {
            this.params = new ArrayList<>( Arrays.asList( params ) );
        }
    }

    /**
     * @param other another condition
     * @return a condition that holds if both hold
     */
    public ConfigCondition and( ConfigCondition other ) {
        return new ConfigCondition( Operation.And, this, other );
    }

    /**
     * @param other another condition
     * @return a condition that holds if one holds
     */
    public ConfigCondition or( ConfigCondition other ) {
        return new ConfigCondition( Operation.Or, this, other );
    }

    /** @return a condition that holds if this does not */
    public ConfigCondition not() {
        return new ConfigCondition( Operation.Not, this );
    }

    @Override
    public String toString() {
        return operation + params.toString();
    }
}
