// Stand-in for the platform's task planner next run computation, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.internalapi;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.time.MonthlyDay;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;

/**
 * Computes when tasks run next. Time triggers ("trigger.time") are computed here; other triggers are asked
 * through their factories.
 */
public class NextExecutionTimeChecker {

    private static final int MAX_STEPS = 5000;

    private NextExecutionTimeChecker() {
    }

    /**
     * @param task the task
     * @return the next run, or null if no trigger of the task runs at a time
     */
    @Nullable
    public static NextExecutionDescription getNextExecution( TaskDefinition task ) {
        if( task == null || !task.isActivated() ) {
            return null;
        }
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime next = null;
        for( TriggerDefinition trigger : task.getTriggers() ) {
            for( ZonedDateTime time : getNextExecutionTimes( trigger, now ) ) {
                if( time.isAfter( now ) && (next == null || time.isBefore( next )) ) {
                    next = time;
                }
            }
        }
        return next == null ? null : new NextExecutionDescription( next.toInstant().toEpochMilli(), true );
    }

    @SuppressWarnings( { "rawtypes" } )
    private static List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition trigger, ZonedDateTime now ) {
        List<ZonedDateTime> list = new ArrayList<>();
        if( "trigger.time".equals( trigger.getExtensionName() ) ) {
            ZonedDateTime next = getNextTime( trigger, now );
            if( next != null ) {
                list.add( next );
            }
            return list;
        }
        try {
            TriggerFactory factory = ServerPluginManager.getInstance().findByName( TriggerFactory.class, trigger.getExtensionName() );
            if( factory != null ) {
                @SuppressWarnings( "unchecked" )
                List<ZonedDateTime> times = factory.getNextExecutionTimes( trigger );
                if( times != null ) {
                    list.addAll( times );
                }
            }
        } catch( RuntimeException e ) {
            // no times known
        }
        return list;
    }

    /**
     * Computes the first run of a time trigger after the given time.
     * @param trigger the definition of a time trigger
     * @param after the time after which the run must be
     * @return the run or null if there is none
     */
    @Nullable
    public static ZonedDateTime getNextTime( TriggerDefinition trigger, ZonedDateTime after ) {
        ZoneId zone = after.getZone();
        LocalDate day = LocalDate.now( zone );
        LocalTime time = LocalTime.MIDNIGHT;
        try {
            String value = trigger.getProperty( "start.day" );
            if( value != null && !value.isEmpty() ) {
                day = Instant.ofEpochMilli( Long.parseLong( value ) ).atZone( zone ).toLocalDate();
            }
            value = trigger.getProperty( "start.time" );
            if( value != null && !value.isEmpty() ) {
                time = Instant.ofEpochMilli( Long.parseLong( value ) ).atZone( zone ).toLocalTime().withSecond( 0 ).withNano( 0 );
            }
        } catch( NumberFormatException e ) {
            return null;
        }
        ZonedDateTime start = day.atTime( time ).atZone( zone );
        RepeatInterval repeat;
        try {
            String value = trigger.getProperty( "repeat.select" );
            repeat = value == null || value.isEmpty() ? RepeatInterval.NONE : RepeatInterval.valueOf( value );
        } catch( IllegalArgumentException e ) {
            return null;
        }
        if( repeat == RepeatInterval.NONE ) {
            return start.isAfter( after ) ? start : null;
        }
        int interval = 1;
        String unit = "month";
        MonthlyDay monthlyDay = parseMonthlyDay( trigger.getProperty( "monthly.day" ) );
        int monthlyDayKind = 8;
        switch( repeat ) {
            case DAILY:
                unit = "day";
                break;
            case WORKDAYS:
                unit = "workday";
                break;
            case WEEKLY:
                unit = "week";
                break;
            case TWOWEEKS:
                unit = "week";
                interval = 2;
                break;
            case QUARTERLY:
                interval = 3;
                break;
            case YEARLY:
                interval = 12;
                break;
            case CUSTOM:
                interval = Math.max( 1, parseInt( trigger.getProperty( "custom.interval" ), 1 ) );
                switch( parseInt( trigger.getProperty( "custom.intervaltype" ), 1 ) ) {
                    case 2:
                        unit = "week";
                        String dayOfWeek = trigger.getProperty( "custom.weekly.dayofweek" );
                        if( dayOfWeek != null && !dayOfWeek.isEmpty() ) {
                            start = start.with( TemporalAdjusters.nextOrSame( DayOfWeek.valueOf( dayOfWeek.split( "," )[0].trim() ) ) );
                        }
                        break;
                    case 3:
                        monthlyDay = parseMonthlyDay( trigger.getProperty( "custom.monthly.cardinality" ) );
                        monthlyDayKind = parseInt( trigger.getProperty( "custom.monthly.day" ), 8 );
                        break;
                    case 4:
                        interval *= 12;
                        break;
                    default:
                        unit = "day";
                }
                break;
            default:
        }
        ZonedDateTime candidate = start;
        for( int i = 0; i < MAX_STEPS; i++ ) {
            ZonedDateTime run = candidate;
            if( unit.equals( "month" ) ) {
                run = adjustMonthlyDay( candidate, start, monthlyDay, monthlyDayKind );
            }
            boolean workdayOk = !unit.equals( "workday" ) || run.getDayOfWeek().getValue() <= 5;
            if( run.isAfter( after ) && workdayOk && !run.isBefore( start ) ) {
                return run;
            }
            switch( unit ) {
                case "day":
                    candidate = candidate.plusDays( interval );
                    break;
                case "workday":
                    candidate = candidate.plusDays( 1 );
                    break;
                case "week":
                    candidate = candidate.plusWeeks( interval );
                    break;
                default:
                    candidate = start.plusMonths( (long)interval * (i + 1) );
            }
            if( i == 0 && candidate.isBefore( after ) && !unit.equals( "month" ) && !unit.equals( "workday" ) ) {
                // jump close to the given time
                long step = unit.equals( "week" ) ? 7L * interval : interval;
                long days = ChronoUnit.DAYS.between( candidate, after );
                candidate = candidate.plusDays( Math.max( 0, days / step ) * step );
            }
        }
        return null;
    }

    private static ZonedDateTime adjustMonthlyDay( ZonedDateTime month, ZonedDateTime start, MonthlyDay monthlyDay, int kind ) {
        if( monthlyDay == null || monthlyDay == MonthlyDay.INITIAL ) {
            int day = Math.min( start.getDayOfMonth(), month.toLocalDate().lengthOfMonth() );
            return month.withDayOfMonth( day );
        }
        LocalDate first = month.toLocalDate().withDayOfMonth( 1 );
        LocalDate day;
        if( kind >= 1 && kind <= 7 ) {
            DayOfWeek dayOfWeek = DayOfWeek.of( kind );
            day = monthlyDay == MonthlyDay.LAST ? first.with( TemporalAdjusters.lastInMonth( dayOfWeek ) )
                            : first.with( TemporalAdjusters.dayOfWeekInMonth( monthlyDay.ordinal(), dayOfWeek ) );
        } else if( kind == 9 ) {
            List<LocalDate> workdays = new ArrayList<>();
            for( LocalDate d = first; d.getMonth() == first.getMonth(); d = d.plusDays( 1 ) ) {
                if( d.getDayOfWeek().getValue() <= 5 ) {
                    workdays.add( d );
                }
            }
            day = monthlyDay == MonthlyDay.LAST ? workdays.get( workdays.size() - 1 ) : workdays.get( monthlyDay.ordinal() - 1 );
        } else {
            day = monthlyDay == MonthlyDay.LAST ? first.with( TemporalAdjusters.lastDayOfMonth() ) : first.plusDays( monthlyDay.ordinal() - 1 );
        }
        return day.atTime( start.toLocalTime() ).atZone( start.getZone() );
    }

    private static MonthlyDay parseMonthlyDay( String value ) {
        try {
            return value == null || value.isEmpty() ? null : MonthlyDay.valueOf( value );
        } catch( IllegalArgumentException e ) {
            return null;
        }
    }

    private static int parseInt( String value, int defaultValue ) {
        try {
            return value == null ? defaultValue : Integer.parseInt( value.trim() );
        } catch( NumberFormatException e ) {
            return defaultValue;
        }
    }
}
