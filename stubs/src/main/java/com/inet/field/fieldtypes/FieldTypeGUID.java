// Stand-in for the platform's field type of IDs, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.id.GUID;
import com.inet.search.SearchDataType;

/**
 * The type of fields with IDs.
 */
public class FieldTypeGUID extends FieldType<GUID> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     */
    public FieldTypeGUID( String key, Supplier<String> label ) {
        super( key, label );
    }

    @Override
    public GUID valueOf( String str ) {
        return str == null || str.trim().isEmpty() ? null : GUID.valueOf( str.trim() );
    }

    @Override
    protected SearchDataType getSearchDataType() {
        return SearchDataType.ID;
    }

    @Override
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.EQUALS, FieldOperator.NOT_EQUALS, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }
}
