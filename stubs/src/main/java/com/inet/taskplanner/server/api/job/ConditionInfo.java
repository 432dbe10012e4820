// Stand-in for the platform's task planner job condition description, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;
import java.util.List;

import com.inet.taskplanner.server.api.field.Field;

/**
 * The input fields of the condition of a job.
 */
public class ConditionInfo {

    private final List<Field> fields;

    /**
     * @param fields the input fields
     */
    public ConditionInfo( List<? extends Field> fields ) {
        this.fields = fields == null ? new ArrayList<>() : new ArrayList<>( fields );
    }

    /**
     * @return the input fields
     */
    public List<Field> getFields() {
        return fields;
    }
}
