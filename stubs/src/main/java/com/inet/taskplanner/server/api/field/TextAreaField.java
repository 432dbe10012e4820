// Stand-in for the platform's task planner text area field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A text field with several lines.
 */
public class TextAreaField extends Field {

    /**
     * @param key the key
     * @param label the label
     */
    public TextAreaField( String key, String label ) {
        super( "TEXTAREA", key, label );
    }
}
