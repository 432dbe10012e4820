// Stand-in for the platform's source of select options, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.List;

import com.inet.field.SelectOption;

/**
 * Has a fixed list of values to select from.
 * @param <T> the type of the options' values
 */
@FunctionalInterface
public interface HasSelectOptions<T> {

    /**
     * @param includeDeleted whether values that were deleted are included, e.g. to show existing entries
     * @return the options
     */
    List<SelectOption<T>> getSelectOptions( boolean includeDeleted );
}
