// Stand-in for the platform's task planner label field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A text without input.
 */
public class LabelField extends Field {

    /**
     * @param key the key
     * @param label the label
     * @param text the text
     */
    public LabelField( String key, String label, String text ) {
        super( "LABEL", key, label );
        setValue( text );
    }
}
