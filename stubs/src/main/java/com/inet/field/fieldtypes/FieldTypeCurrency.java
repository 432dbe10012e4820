// Stand-in for the platform's field type of amounts of money, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.Currency;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.search.SearchDataType;

/**
 * The type of fields with amounts of money.
 */
public class FieldTypeCurrency extends FieldType<Double> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     */
    public FieldTypeCurrency( String key, Supplier<String> label ) {
        super( key, label );
    }

    /** @return the currency of the amounts: the one of the default locale, else the euro */
    public static Currency getCurrency() {
        try {
            return Currency.getInstance( Locale.getDefault() );
        } catch( IllegalArgumentException e ) {
            return Currency.getInstance( "EUR" );
        }
    }

    @Override
    public Double valueOf( String str ) {
        return str == null || str.trim().isEmpty() ? null : Double.valueOf( str.trim() );
    }

    @Override
    public String getDisplayValue( Double value ) {
        return value == null ? "" : String.format( "%.2f %s", value, getCurrency().getSymbol() );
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
