// Stand-in for the platform's field type of selected values, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.field.SelectOption;

/**
 * The type of fields whose values are selected from options; the display value is the label of the option.
 * @param <T> the type of the values
 */
public class FieldTypeSelect<T> extends FieldType<T> implements HasSelectOptions {

    private final HasSelectOptions options;

    /**
     * @param key the key of the field
     * @param label the label of the field
     * @param options the source of the options
     */
    public FieldTypeSelect( String key, Supplier<String> label, HasSelectOptions options ) {
        super( key, label );
        this.options = options;
    }

    @Override
    public List<SelectOption> getSelectOptions( boolean includeDeleted ) {
        return options.getSelectOptions( includeDeleted );
    }

    @Override
    public String getDisplayValue( T value ) {
        String str = asString( value );
        if( str == null ) {
            return "";
        }
        for( SelectOption option : getSelectOptions( true ) ) {
            if( Objects.equals( str, option.getValue() ) ) {
                return option.getLabel();
            }
        }
        return str;
    }

    @Override
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.EQUALS, FieldOperator.NOT_EQUALS, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }
}
