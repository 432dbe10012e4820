// Stand-in for the platform's task planner field value lists, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

import java.util.List;
import java.util.Set;

import com.inet.taskplanner.server.api.DataEntry;

/**
 * Gives the values of select input fields and the fields that a filter may use.
 */
public interface TaskFieldListGenerator {

    /**
     * @param fieldId the kind of values
     * @param filter the search text
     * @param selectedRawValue the value chosen now, may be null
     * @return the values
     */
    List<DataEntry> getEntriesFor( String fieldId, String filter, String selectedRawValue );

    /**
     * @param fieldId the kind of values
     * @return all values
     */
    default List<DataEntry> getEntriesFor( String fieldId ) {
        return getEntriesFor( fieldId, "", null );
    }

    /**
     * @return the fields that a filter may use
     */
    List<Field> generateFilterableFieldList();

    /**
     * @param filterTypes the filter types
     * @return the fields that a filter may use
     */
    default List<Field> generateFilterableFieldList( Set<String> filterTypes ) {
        return generateFilterableFieldList();
    }
}
