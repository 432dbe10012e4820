// Stand-in for the platform's field type of whole numbers, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.search.SearchDataType;

/**
 * The type of fields with whole numbers.
 */
public class FieldTypeInteger extends FieldType<Integer> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     */
    public FieldTypeInteger( String key, Supplier<String> label ) {
        super( key, label );
    }

    @Override
    public Integer valueOf( String str ) {
        return str == null || str.trim().isEmpty() ? null : Integer.valueOf( str.trim() );
    }

    @Override
    protected SearchDataType getSearchDataType() {
        return SearchDataType.Integer;
    }

    @Override
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.EQUALS, FieldOperator.NOT_EQUALS, FieldOperator.GREATER, FieldOperator.GREATER_OR_EQUALS, FieldOperator.LESS,
                           FieldOperator.LESS_OR_EQUALS, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }
}
