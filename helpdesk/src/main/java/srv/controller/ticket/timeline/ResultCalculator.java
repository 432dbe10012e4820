package srv.controller.ticket.timeline;

import java.time.LocalDateTime;

import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;

/**
 * Collects the working time of a period day by day, see
 * {@link ResourceTimelineManager#calculateWorkingTime(Integer, java.sql.Timestamp, java.sql.Timestamp, ResultCalculator)}.
 */
public interface ResultCalculator {

    /**
     * Adds the part of a working day that lies within the period.
     * @param dayRange the working hours of the day
     * @param start the start of the period if it lies on this day, else null
     * @param end the end of the period if it lies on this day, else null
     */
    void addDayPart( ResourceFieldWorkingHours.HourRange dayRange, LocalDateTime start, LocalDateTime end );

    /**
     * Adds a whole working day.
     * @param dayRange the working hours of the day
     */
    void addDay( ResourceFieldWorkingHours.HourRange dayRange );
}
