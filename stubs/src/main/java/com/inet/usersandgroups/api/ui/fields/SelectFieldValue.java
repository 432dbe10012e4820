// Stand-in for the platform's value of a select field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields;

import java.util.List;

import com.inet.field.SelectOption;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The chosen options of a select field.
 */
public class SelectFieldValue extends FieldValue {

    private final List<SelectOption> options;

    /**
     * @param options the chosen options
     */
    public SelectFieldValue( List<SelectOption> options ) {
        super( options == null ? "" : options.toString() );
        this.options = options;
    }

    /**
     * @return the chosen options
     */
    public List<SelectOption> getOptions() {
        return options;
    }
}
