// Stand-in for the platform's source of select options, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.List;

import com.inet.field.SelectOption;

/**
 * Has a fixed list of values to select from.
 */
@FunctionalInterface
public interface HasSelectOptions {

    /**
     * @param includeDeleted whether values that were deleted are included, e.g. to show existing entries
     * @return the options
     */
    List<SelectOption> getSelectOptions( boolean includeDeleted );
}
