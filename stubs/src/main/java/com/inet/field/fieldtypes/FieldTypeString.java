// Stand-in for the platform's field type of text values, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.search.SearchDataType;

/**
 * The type of fields with text values.
 */
public class FieldTypeString extends FieldType<String> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     */
    public FieldTypeString( String key, Supplier<String> label ) {
        super( key, label );
    }

    @Override
    protected SearchDataType getSearchDataType() {
        return SearchDataType.String;
    }

    @Override
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.EQUALS, FieldOperator.NOT_EQUALS, FieldOperator.CONTAINS, FieldOperator.CONTAINS_NOT, FieldOperator.STARTS_WITH,
                           FieldOperator.ENDS_WITH, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }
}
