// Stand-in for the platform's task planner number field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

import java.util.List;

import com.inet.config.structure.model.UnitConfigProperty;

/**
 * A field for a whole number, optionally with a unit.
 */
public class NumberField extends Field {

    private List<UnitConfigProperty.Unit> units;

    /**
     * @param key the key
     * @param label the label
     */
    public NumberField( String key, String label ) {
        super( "NUMBER", key, label );
    }

    /**
     * @param key the key
     * @param label the label
     * @param units the units to choose from; a unit's factor turns the stored value into the value shown in it
     */
    public NumberField( String key, String label, List<UnitConfigProperty.Unit> units ) {
        this( key, label );
        this.units = units;
    }
}
