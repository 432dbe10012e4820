// Stand-in for the platform's configuration UI model (a select box), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

import java.util.List;

/**
 * A select box property.
 */
public class SelectConfigProperty extends ConfigProperty {

    private final List<?> options;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the type of the input
     * @param displayName the label
     * @param value the value
     * @param description the description
     * @param options the entries, mostly {@link LocalizedKey}
     */
    public SelectConfigProperty( int sortId, String key, String type, String displayName, Object value, String description, List<?> options ) {
        super( sortId, key, type, displayName, value, description, null );
        this.options = options;
    }

    /** @return the entries */
    public List<?> getOptions() {
        return options;
    }
}
