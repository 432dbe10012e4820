// Stand-in for the platform's field type of yes or no values, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.field.Field;
import com.inet.search.SearchDataType;

/**
 * The type of fields with yes or no values.
 */
public class FieldTypeBoolean extends FieldType<Boolean> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     */
    public FieldTypeBoolean( String key, Supplier<String> label ) {
        super( key, label );
    }

    @Override
    public Boolean valueOf( String str ) {
        return str == null || str.trim().isEmpty() ? null : Boolean.valueOf( str.trim() );
    }

    @Override
    public String getDisplayValue( Boolean value ) {
        return value == null ? "" : Field.MSG.getMsg( value.toString() );
    }

    @Override
    protected SearchDataType getSearchDataType() {
        return SearchDataType.Integer;
    }

    @Override
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.EQUALS, FieldOperator.NOT_EQUALS, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }
}
