package com.inet.helpdesk.plugins.inventory.server.internal.search;

import java.util.Objects;

/**
 * A value of an asset field together with the text that shows it.
 * 
 * @param <T> the type of the value
 */
public class ValueAndDisplayValue<T> {

    private T value;
    private String displayValue;

    /**
     * Creates the pair.
     * @param value the value
     * @param displayValue the text that shows the value
     */
    public ValueAndDisplayValue( T value, String displayValue ) {
        this.value = value;
        this.displayValue = displayValue;
    }

    /**
     * @return the value
     */
    public T getValue() {
        return value;
    }

    /**
     * @return the text that shows the value
     */
    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash( value, displayValue );
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof ValueAndDisplayValue) ) {
            return false;
        }
        ValueAndDisplayValue<?> other = (ValueAndDisplayValue<?>)obj;
        return Objects.equals( value, other.value ) && Objects.equals( displayValue, other.displayValue );
    }

}
