// Stand-in for the platform's task planner time field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A field for a time of day.
 */
public class TimeField extends Field {

    /**
     * @param key the key
     * @param label the label
     */
    public TimeField( String key, String label ) {
        super( "TIME", key, label );
    }
}
