// Stand-in for the platform's task planner text field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A one-line text field.
 */
public class TextField extends Field {

    /**
     * @param key the key
     * @param label the label
     */
    public TextField( String key, String label ) {
        super( "TEXT", key, label );
    }
}
