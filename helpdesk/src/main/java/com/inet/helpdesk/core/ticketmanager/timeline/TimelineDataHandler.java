/*
 * Declares the timeline operations for tickets: reading deadline and escalation data for one
 * ticket or for an array of ticket IDs, checking that data for executions over a JDBC connection
 * the caller supplies, resetting both kinds of data, and computing a moment from a resource's
 * working hours.
 */
package com.inet.helpdesk.core.ticketmanager.timeline;

import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

/**
 * Interface to get all important informations for the Timeline
 */
public interface TimelineDataHandler
{
    int MINUTES_PER_CYCLE = 10;

    TicketTimelineInformations getDeadlineData( int ticketID );

    TicketTimelineInformations getEscalationData( int ticketID );

    void validateNonWorkingPeriods();

    int getMetaDataChangeCount();

    ArrayList<TicketTimelineInformations> getTimelinesFor( int[] ticketIdArray );

    void checkDeadlineDataForExecutions( Connection cn );

    void checkEscalationDataForExecutions( Connection cn );

    double getPriorityEscalationTime( Integer priorityId );

    ArrayList<PeriodOfTime> getResourceAttendanceTimes( Integer resourceID );

    void resetEscalationData();

    void resetDeadlineData();

    /**
     * The remaining time is given in minutes as a double, so fractional minutes can be passed.
     */
    Date calcMomentUsingResourceWorkingHours( Date startDate, double remainingMinutes, Integer resourceID );
}
