// Stand-in for the platform's field type of selected texts, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.function.Supplier;

/**
 * The type of fields whose values are texts selected from options.
 */
public class FieldTypeSelect_String extends FieldTypeSelect<String> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     * @param options the source of the options
     */
    public FieldTypeSelect_String( String key, Supplier<String> label, HasSelectOptions options ) {
        super( key, label, options );
    }

    @Override
    public String valueOf( String str ) {
        return str;
    }
}
