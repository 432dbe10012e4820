// Stand-in for the platform's selectable field, written from the program's calls; not the maker's code.
package com.inet.field;

/**
 * A field whose values are selected.
 * @param <T> the type of the values
 */
public interface SelectableField<T> {

    /** @return whether several values can be selected */
    boolean allowsMultipleValues();

    /** @return whether a value that is not an option can be entered */
    boolean allowsCustomValue();
}
