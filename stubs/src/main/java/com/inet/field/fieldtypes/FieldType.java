// Stand-in for the platform's field type, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * Describes the values of a field: their text form, display, search tag and conditions. This base keeps
 * values as they are; the subclasses convert.
 * @param <T> the type of the values
 */
public class FieldType<T> {

    private final String           key;

    private final Supplier<String> label;

    /**
     * @param key the key of the field
     * @param label the label of the field
     */
    public FieldType( String key, Supplier<String> label ) {
        this.key = key;
        this.label = label;
    }

    /** @return the key of the field */
    public String getKey() {
        return key;
    }

    /** @return the label of the field */
    public String getLabel() {
        return label == null ? key : label.get();
    }

    /**
     * @param str the text form, can be null
     * @return the value
     */
    @SuppressWarnings( "unchecked" )
    public T valueOf( String str ) {
        return (T)str;
    }

    /**
     * @param value a value, can be null
     * @return the text form, null for null
     */
    public String asString( T value ) {
        return value == null ? null : value.toString();
    }

    /**
     * @param value a value, can be null
     * @return the text to show
     */
    public String getDisplayValue( T value ) {
        String str = asString( value );
        return str == null ? "" : str;
    }

    /** @return the operators the conditions on this type can use */
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.EQUALS, FieldOperator.NOT_EQUALS, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }

    /**
     * Compares the text form of a value with an expected text.
     * @param current the text form of the current value
     * @param expected the expected text
     * @param operator the operator
     * @param options options of the comparison
     * @return whether the condition holds
     */
    public boolean evaluateCondition( String current, String expected, FieldOperator operator, Set<String> options ) {
        String cur = current == null ? "" : current;
        String exp = expected == null ? "" : expected;
        switch( operator ) {
            case EQUALS:
            case IS_OR_IS_BELOW:
                return Objects.equals( normalize( cur ), normalize( exp ) );
            case NOT_EQUALS:
                return !Objects.equals( normalize( cur ), normalize( exp ) );
            case CONTAINS:
                return cur.toLowerCase().contains( exp.toLowerCase() );
            case CONTAINS_NOT:
                return !cur.toLowerCase().contains( exp.toLowerCase() );
            case STARTS_WITH:
                return cur.toLowerCase().startsWith( exp.toLowerCase() );
            case ENDS_WITH:
                return cur.toLowerCase().endsWith( exp.toLowerCase() );
            case IS_EMPTY:
                return cur.isEmpty();
            case IS_NOT_EMPTY:
                return !cur.isEmpty();
            default:
                int cmp = compare( cur, exp );
                switch( operator ) {
                    case GREATER:
                        return cmp > 0;
                    case GREATER_OR_EQUALS:
                        return cmp >= 0;
                    case LESS:
                        return cmp < 0;
                    default:
                        return cmp <= 0;
                }
        }
    }

    /**
     * @param str a text form
     * @return the form that equal values share
     */
    String normalize( String str ) {
        return str;
    }

    /**
     * Compares two text forms, as numbers if both are numbers.
     * @param a a text form
     * @param b a text form
     * @return the order
     */
    int compare( String a, String b ) {
        try {
            return Double.compare( Double.parseDouble( a ), Double.parseDouble( b ) );
        } catch( NumberFormatException e ) {
            return a.compareToIgnoreCase( b );
        }
    }

    /**
     * @return the kind of the search data
     */
    protected SearchDataType getSearchDataType() {
        return SearchDataType.String;
    }

    /**
     * Creates the search tag of the field.
     * @param labelProvider the label
     * @param factory the factory of the field, with the settings of the tag
     * @return the tag
     */
    public SearchTag createSearchTag( Supplier<String> labelProvider, FieldTypeFactory factory ) {
        SearchTag tag = new SearchTag( key, getSearchDataType(), getSearchDataType() != SearchDataType.String, factory == null ? null : factory.getTokenizer(),
                                       factory == null ? 100 : factory.getSearchPrio( 100 ), labelProvider, false );
        return factory == null ? tag : factory.applyConfiguredChangesToSearchTag( tag );
    }
}
