// Stand-in for the platform's task planner select field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

import java.util.List;

import com.inet.config.structure.model.LocalizedKey;

/**
 * A field with a fixed list of values.
 */
public class SelectField extends Field {

    private final List<LocalizedKey> options;

    /**
     * @param key the key
     * @param label the label
     * @param options the values
     */
    public SelectField( String key, String label, List<LocalizedKey> options ) {
        super( "SELECT", key, label );
        this.options = options;
    }

    /**
     * @return the values
     */
    public List<LocalizedKey> getValues() {
        return options;
    }
}
