// Stand-in for the platform's task planner check box field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A check box.
 */
public class BooleanField extends Field {

    private String description;

    /**
     * @param key the key
     * @param label the label
     */
    public BooleanField( String key, String label ) {
        super( "BOOLEAN", key, label );
    }

    /**
     * @param key the key
     * @param label the label
     * @param description the text beside the box
     */
    public BooleanField( String key, String label, String description ) {
        this( key, label );
        this.description = description;
    }

    /**
     * @return the text beside the box
     */
    public String getDescription() {
        return description;
    }
}
