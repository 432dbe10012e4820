// Stand-in for the platform's field type of several selected texts, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.field.SelectOption;

/**
 * The type of fields whose value is several texts selected from options, kept as one text separated by
 * semicolons.
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class FieldTypeSelect_MultiString extends FieldTypeSelect {

    /**
     * @param key the key of the field
     * @param label the label of the field
     * @param options the source of the options
     */
    public FieldTypeSelect_MultiString( String key, Supplier<String> label, HasSelectOptions options ) {
        super( key, label, options );
    }

    @Override
    public String valueOf( String str ) {
        return str;
    }

    @Override
    public String getDisplayValue( Object value ) {
        if( value == null || value.toString().isEmpty() ) {
            return "";
        }
        List<SelectOption> options = getSelectOptions( true );
        List<String> labels = new ArrayList<>();
        for( String part : value.toString().split( ";" ) ) {
            String label = part;
            for( SelectOption option : options ) {
                if( Objects.equals( part, option.getValue() ) ) {
                    label = option.getLabel();
                    break;
                }
            }
            labels.add( label );
        }
        return String.join( ", ", labels );
    }

    @Override
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.CONTAINS, FieldOperator.CONTAINS_NOT, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }
}
