// Stand-in for the platform's task planner decimal number field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A field for a decimal number.
 */
public class FloatField extends Field {

    /**
     * @param key the key
     * @param label the label
     */
    public FloatField( String key, String label ) {
        super( "FLOAT", key, label );
    }
}
