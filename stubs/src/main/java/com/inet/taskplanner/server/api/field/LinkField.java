// Stand-in for the platform's task planner link field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A link.
 */
public class LinkField extends Field {

    private final String target;

    /**
     * @param key the key
     * @param label the label
     * @param target the target of the link
     * @param text the text of the link
     */
    public LinkField( String key, String label, String target, String text ) {
        super( "LINK", key, label );
        this.target = target;
        setValue( text );
    }
}
