// Stand-in for the platform's field type of ratings from 0 to 10, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.search.SearchDataType;

/**
 * The type of fields with ratings from 0 to 10.
 */
public class FieldTypeRating extends FieldType<Integer> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     */
    public FieldTypeRating( String key, Supplier<String> label ) {
        super( key, label );
    }

    @Override
    public Integer valueOf( String str ) {
        return str == null || str.trim().isEmpty() ? null : Integer.valueOf( str.trim() );
    }

    /**
     * @param rating a rating from 0 to 10 (half stars)
     * @return the rating as stars out of 5
     */
    public String getDisplayValue( int rating ) {
        return ( rating / 2 ) + ( rating % 2 == 0 ? "" : ".5" ) + " / 5";
    }

    @Override
    public String getDisplayValue( Integer value ) {
        return value == null ? "" : getDisplayValue( value.intValue() );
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
