// Stand-in for the platform's configuration UI model (a number with unit), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

import java.util.List;

/**
 * A number property with a choice of units.
 */
public class UnitConfigProperty extends ConfigProperty {

    /** A unit: the factor from the stored value and its name. */
    public static class Unit {

        private final double factor;

        private final String displayName;

        /**
         * @param factor the factor from the stored value to this unit
         * @param displayName the name
         */
        public Unit( double factor, String displayName ) {
            this.factor = factor;
            this.displayName = displayName;
        }

        /** @return the name */
        public String getDisplayName() {
            return displayName;
        }
    }

    private final List<Unit> units;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the type of the input
     * @param displayName the label
     * @param value the value
     * @param description the description
     * @param units the units
     * @param placeholder the placeholder
     */
    public UnitConfigProperty( int sortId, String key, String type, String displayName, String value, String description, List<Unit> units, String placeholder ) {
        super( sortId, key, type, displayName, value, description, placeholder );
        this.units = units;
    }
}
