// Stand-in for the platform's task planner number field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

import java.util.List;

import com.inet.config.structure.model.LocalizedKey;

/**
 * A field for a whole number, optionally with a unit.
 */
public class NumberField extends Field {

    private List<LocalizedKey> units;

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
     * @param units the units to choose from
     */
    public NumberField( String key, String label, List<LocalizedKey> units ) {
        this( key, label );
        this.units = units;
    }

    /**
     * @return the units or null
     */
    public List<LocalizedKey> getUnits() {
        return units;
    }
}
