// Stand-in for the platform's amount form field of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.group;

/**
 * An amount input for a group field.
 */
public class CurrencyGroupFieldDefinition extends GroupFieldDefinition<Double> {

    /**
     * @param groupKey the key of the panel
     * @param fieldKey the key of the group field
     * @param priority the order in the panel
     */
    public CurrencyGroupFieldDefinition( String groupKey, String fieldKey, int priority ) {
        super( groupKey, fieldKey, "fieldtype_currency", priority );
    }

    @Override
    public Double convertFromString( String value ) {
        return value == null || value.trim().isEmpty() ? null : Double.valueOf( value.trim().replace( ',', '.' ) );
    }
}
