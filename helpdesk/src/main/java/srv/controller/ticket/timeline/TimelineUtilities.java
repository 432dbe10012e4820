package srv.controller.ticket.timeline;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.timeline.PeriodOfTime;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * The settings and helpers of the ticket timelines: the warning thresholds, the holidays, the weekly working hours
 * of the resources, and the search in sorted lists of periods.
 */
public class TimelineUtilities {

    /**
     * The events of a ticket's timeline.
     */
    public enum ExecutionType {
        ESCALATION, ESCALATION_WARNING_RED, ESCALATION_WARNING_YELLOW, DEADLINE, DEADLINE_WARNING_RED, DEADLINE_WARNING_YELLOW
    }

    /**
     * The events of the escalation: the escalation itself, then the red and the yellow warning.
     */
    public static final ExecutionType[] ESCALATION_TYPES = { ExecutionType.ESCALATION, ExecutionType.ESCALATION_WARNING_RED, ExecutionType.ESCALATION_WARNING_YELLOW };

    /**
     * The events of the deadline: the deadline itself, then the red and the yellow warning.
     */
    public static final ExecutionType[] DEADLINE_TYPES = { ExecutionType.DEADLINE, ExecutionType.DEADLINE_WARNING_RED, ExecutionType.DEADLINE_WARNING_YELLOW };

    private static final long HOUR = 3600000L;

    private static final long DAY  = 24 * HOUR;

    /**
     * The action that a ticket gets when its escalation warning is reached; 0 or less for none.
     */
    public static final ConfigValue<Integer> ESCALATION_WARNING_ACTION = new ConfigValue<Integer>( HDConfigKeys.ESCALATION_WARNING_ACTION ) {

        @Override
        protected void setValue( @Nonnull String strValue ) throws IllegalArgumentException {
            super.setValue( strValue );
            baseSettingsChanged( false, true );
        }
    };

    private static final ConfigValue<Double> YELLOW_ESCALATION = threshold( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD, false );

    private static final ConfigValue<Double> RED_ESCALATION    = threshold( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD, false );

    private static final ConfigValue<Double> YELLOW_DEADLINE   = threshold( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD, true );

    private static final ConfigValue<Double> RED_DEADLINE      = threshold( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD, true );

    private TimelineUtilities() {
    }

    /**
     * A threshold setting; a change recalculates the timelines it belongs to.
     */
    private static ConfigValue<Double> threshold( com.inet.config.ConfigKey key, final boolean deadline ) {
        return new ConfigValue<Double>( key ) {

            @Override
            protected void setValue( @Nonnull String strValue ) throws IllegalArgumentException {
                super.setValue( strValue );
                baseSettingsChanged( deadline, !deadline );
            }
        };
    }

    /**
     * @param type a warning
     * @return the working hours before the escalation or deadline at which the warning comes; 0 for the
     *         escalation and the deadline themselves
     */
    public static double getThresholdPeriodFor( ExecutionType type ) {
        Double value;
        switch( type ) {
            case ESCALATION_WARNING_RED:
                value = RED_ESCALATION.get();
                break;
            case ESCALATION_WARNING_YELLOW:
                value = YELLOW_ESCALATION.get();
                break;
            case DEADLINE_WARNING_RED:
                value = RED_DEADLINE.get();
                break;
            case DEADLINE_WARNING_YELLOW:
                value = YELLOW_DEADLINE.get();
                break;
            default:
                return 0;
        }
        return value == null ? 0 : value.doubleValue();
    }

    /**
     * The working hours that a timeline must cover: the largest of the longest escalation or deadline time of the
     * priorities and the valid thresholds. A pair of thresholds whose red value is above the yellow one, or a value
     * above 1000, is invalid and counts as 0.
     * @return the hours
     */
    public static double getMaximumTimelineRange() {
        double max = Math.max( validMax( ExecutionType.ESCALATION_WARNING_YELLOW, ExecutionType.ESCALATION_WARNING_RED ),
                               validMax( ExecutionType.DEADLINE_WARNING_YELLOW, ExecutionType.DEADLINE_WARNING_RED ) );
        try {
            for( PriorityVO priority : PriorityManager.getInstance().getAll( false ) ) {
                max = Math.max( max, Math.min( 1000, priority.getDeadline() ) );
                max = Math.max( max, Math.min( 1000, priority.getEscalationTimeout() ) );
            }
        } catch( RuntimeException e ) {
            HDLogger.error( e );
        }
        return max;
    }

    private static double validMax( ExecutionType yellowType, ExecutionType redType ) {
        double yellow = getThresholdPeriodFor( yellowType );
        double red = getThresholdPeriodFor( redType );
        double max = Math.max( yellow, red );
        if( max > 1000 || (red > yellow && yellow != 0) ) {
            HDLogger.error( "Invalid threshold values yellow " + yellow + " red " + red + " for " + yellowType );
            return 0;
        }
        return max;
    }

    /**
     * @return the holidays of the file Feiertage.txt in the data folder, each as a period of whole days; empty if
     *         there is no such file
     */
    public static List<PeriodOfTime> readFeiertage() {
        List<PeriodOfTime> holidays = new ArrayList<>();
        for( long[] range : ResourceTimelineCalculator.readFeiertage() ) {
            holidays.add( new PeriodOfTime( range[0], range[1] ) );
        }
        return holidays;
    }

    /**
     * Searches a sorted list of periods.
     * @param periods the periods in time order
     * @param pointOfTime the moment
     * @param orNext false: only the period that contains the moment counts; true: else the first period after it
     * @return the index of the period, or -1
     */
    public static int findDatePosition( List<PeriodOfTime> periods, Date pointOfTime, boolean orNext ) {
        if( periods == null || pointOfTime == null ) {
            return -1;
        }
        for( int i = 0; i < periods.size(); i++ ) {
            PeriodOfTime period = periods.get( i );
            if( period.isInPeriod( pointOfTime ) ) {
                return i;
            }
            if( period.isBeforePeriod( pointOfTime ) ) {
                return orNext ? i : -1;
            }
        }
        return -1;
    }

    /**
     * @param first a list of periods, may be null
     * @param second a list of periods, may be null
     * @return true if both hold the same periods in the same order
     */
    public static boolean compareWorkingHours( List<PeriodOfTime> first, List<PeriodOfTime> second ) {
        if( first == null || second == null ) {
            return first == second;
        }
        if( first.size() != second.size() ) {
            return false;
        }
        for( int i = 0; i < first.size(); i++ ) {
            if( first.get( i ).compare( second.get( i ) ) != 0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the default working hours of a week, each day's hours as a period whose start and end are offsets
     *         from Monday 00:00
     */
    public static ArrayList<PeriodOfTime> createDefaultWorkingPeriods() {
        return toWeekPeriods( ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
    }

    /**
     * @param resourceId the id of a resource
     * @return its working hours of a week as offsets from Monday 00:00 (see {@link #createDefaultWorkingPeriods()}),
     *         the default hours for an unknown resource
     */
    public static ArrayList<PeriodOfTime> getResourceAttendanceTimes( int resourceId ) {
        UserGroupInfo resource = HDUsersAndGroups.getResource( resourceId );
        ResourceFieldWorkingHours.WorkingHours hours = resource != null ? resource.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS ) : null;
        return toWeekPeriods( hours != null ? hours : ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
    }

    private static ArrayList<PeriodOfTime> toWeekPeriods( ResourceFieldWorkingHours.WorkingHours hours ) {
        ArrayList<PeriodOfTime> periods = new ArrayList<>();
        for( DayOfWeek day : DayOfWeek.values() ) {
            ResourceFieldWorkingHours.HourRange range = hours.getHourRange( day );
            if( range == null || range.getStart() == null || range.getEnd() == null ) {
                continue;
            }
            long dayStart = (day.getValue() - 1) * DAY;
            long start = dayStart + range.getStart().toSecondOfDay() * 1000L;
            long end = dayStart + range.getEnd().toSecondOfDay() * 1000L;
            if( end > start ) {
                periods.add( new PeriodOfTime( start, end ) );
            }
        }
        return periods;
    }

    /**
     * The settings that the timelines depend on changed: the registered timeline handler recalculates them.
     * @param deadline true to recalculate the deadlines
     * @param escalation true to recalculate the escalations
     */
    public static void baseSettingsChanged( boolean deadline, boolean escalation ) {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        TimelineDataHandler handler;
        try {
            handler = spm.getSingleInstance( TimelineDataHandler.class );
        } catch( RuntimeException e ) {
            return; // not registered yet, e.g. while the settings load at start
        }
        if( handler == null ) {
            return;
        }
        if( deadline ) {
            handler.resetDeadlineData();
        }
        if( escalation ) {
            handler.resetEscalationData();
        }
    }

    /**
     * Writes the periods to the debug log.
     * @param title the heading
     * @param periods the periods
     */
    public static void printListContent( String title, List<PeriodOfTime> periods ) {
        StringBuilder b = new StringBuilder( title ).append( ':' );
        if( periods != null ) {
            for( PeriodOfTime period : periods ) {
                b.append( "\n  " ).append( period );
            }
        }
        HDLogger.debug( b.toString() );
    }
}
