package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.HourRange;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The working hours of a resource on one day, as the range "start - end" and as JSON of the range.
 */
public class TimeRangeFieldValue extends FieldValue {

    private String start;

    private String end;

    /**
     * An empty value: no working hours on the day.
     */
    public TimeRangeFieldValue() {
        super( "" );
    }

    /**
     * @param hourRange the working hours on the day
     */
    public TimeRangeFieldValue( HourRange hourRange ) {
        super( new Json().toJson( hourRange ) );
        this.start = hourRange.getStart() == null ? null : hourRange.getStart().toString();
        this.end = hourRange.getEnd() == null ? null : hourRange.getEnd().toString();
    }
}
