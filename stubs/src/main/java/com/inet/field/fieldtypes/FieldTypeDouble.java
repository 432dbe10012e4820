// Stand-in for the platform's field type of decimal numbers, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.search.SearchDataType;

/**
 * The type of fields with decimal numbers.
 */
public class FieldTypeDouble extends FieldType<Double> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     */
    public FieldTypeDouble( String key, Supplier<String> label ) {
        super( key, label );
    }

    @Override
    public Double valueOf( String str ) {
        return str == null || str.trim().isEmpty() ? null : Double.valueOf( str.trim() );
    }

    @Override
    protected SearchDataType getSearchDataType() {
        return SearchDataType.String;
    }

    @Override
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.EQUALS, FieldOperator.NOT_EQUALS, FieldOperator.GREATER, FieldOperator.GREATER_OR_EQUALS, FieldOperator.LESS,
                           FieldOperator.LESS_OR_EQUALS, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }
}
