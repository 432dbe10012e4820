// Stand-in for the platform's field type of selected whole numbers, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.function.Supplier;

/**
 * The type of fields whose values are whole numbers selected from options.
 */
public class FieldTypeSelect_Int extends FieldTypeSelect<Integer> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     * @param options the source of the options
     */
    public FieldTypeSelect_Int( String key, Supplier<String> label, HasSelectOptions options ) {
        super( key, label, options );
    }

    @Override
    public Integer valueOf( String str ) {
        return str == null || str.trim().isEmpty() ? null : Integer.valueOf( str.trim() );
    }
}
