// Stand-in for the platform's task planner time trigger builder, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.trigger;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import com.inet.taskplanner.server.api.trigger.time.MonthlyDay;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;

/**
 * Builds the definition of a time trigger ("trigger.time"): start day and time as epoch milliseconds in
 * "start.day" and "start.time", the repeat in "repeat.select" and the day of a monthly repeat in "monthly.day".
 */
public class TimeTriggerBuilder {

    /** The extension name of the time trigger. */
    public static final String EXTENSION_NAME = "trigger.time";

    private ZonedDateTime start = LocalDate.now().atStartOfDay( ZoneId.systemDefault() );
    private RepeatInterval repeat = RepeatInterval.NONE;
    private MonthlyDay monthlyDay;

    /**
     * @param startDate the first run
     * @return this
     */
    public TimeTriggerBuilder withStartDate( ZonedDateTime startDate ) {
        this.start = startDate;
        return this;
    }

    /**
     * @param hour the hour of the day
     * @param minute the minute
     * @return this
     */
    public TimeTriggerBuilder withHourAndMinute( int hour, int minute ) {
        this.start = start.withHour( hour ).withMinute( minute ).withSecond( 0 ).withNano( 0 );
        return this;
    }

    /**
     * @param repeat how the trigger repeats
     * @return this
     */
    public TimeTriggerBuilder withRepeating( RepeatInterval repeat ) {
        this.repeat = repeat;
        return this;
    }

    /**
     * @param monthlyDay the day of a monthly repeat
     * @return this
     */
    public TimeTriggerBuilder withMonthlyDay( MonthlyDay monthlyDay ) {
        this.monthlyDay = monthlyDay;
        return this;
    }

    /**
     * @return the definition
     */
    public TriggerDefinition create() {
        TriggerDefinition definition = new TriggerDefinition( EXTENSION_NAME );
        long millis = start.toInstant().toEpochMilli();
        definition.setProperty( "start.day", String.valueOf( millis ) );
        definition.setProperty( "start.time", String.valueOf( millis ) );
        definition.setProperty( "repeat.select", repeat.name() );
        if( monthlyDay != null ) {
            definition.setProperty( "monthly.day", monthlyDay.name() );
        }
        return definition;
    }
}
