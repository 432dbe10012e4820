/*
 * Stamps a weekly template of attendance periods onto successive weeks to build a list of concrete
 * working periods, skipping those whose start falls on a non-working day, then answers
 * working-time questions against that list. The first constructor covers weeks before and after
 * the current week, each way at least the maximum timeline range plus one hour; the second fills
 * weeks forward from a start date. calculatePeriodUp walks the list forward to add working hours
 * to a date. calculateThresholdValues walks it backward to find red and yellow dates before a
 * target, and calcWorkingHours sums working time between two dates; all index into
 * availabilityPeriods, so its order matters.
 */
package srv.controller.ticket.timeline;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.timeline.PeriodOfTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * This class generates all working hour periods over the number of weeks, until a given date.
 */
public class WorkingHourTimeline
{
	/**
	 * Weekly template; createWeekPeriod turns each entry into a concrete period by offsetting it
	 * from a week-start time in milliseconds.
	 */
	private ArrayList<PeriodOfTime> attendanceTimes;

	private ArrayList<PeriodOfTime> availabilityPeriods = new ArrayList<PeriodOfTime>();

	private boolean valid;

	/**
	 * Range in hours; every use multiplies it by 3.6E06 to get milliseconds.
	 */
	private double calculatioTimeRange;

	protected WorkingHourTimeline( ArrayList<PeriodOfTime> attendanceTimes, List<PeriodOfTime> nonWorkingDays )
	{
		this.attendanceTimes = attendanceTimes;
		this.calculatioTimeRange = TimelineUtilities.getMaximumTimelineRange() + 1.0;
		calculateTimeLine( nonWorkingDays );
		valid = true;
	}

	protected WorkingHourTimeline( ArrayList<PeriodOfTime> attendanceTimes, List<PeriodOfTime> nonWorkingDays, Date startOfPeriod, Date endOfPeriod )
	{
		this.attendanceTimes = attendanceTimes;
		this.calculatioTimeRange = TimelineUtilities.getMaximumTimelineRange() + 1.0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( startOfPeriod );
		setCalendarStart( calendar );

		// Adds whole weeks from the Monday of startOfPeriod while the list is empty or its last
		// period still satisfies isAfterPeriod(endOfPeriod); unlike calculateTimeLine, no sort
		// follows.
		while( availabilityPeriods.size() == 0 || availabilityPeriods.get( availabilityPeriods.size() - 1 ).isAfterPeriod( endOfPeriod ) )
		{
			createWeekPeriod( calendar, nonWorkingDays );
			calendar.add( Calendar.WEEK_OF_YEAR, 1 );
		}
	}

	protected boolean isValid()
	{
		return valid;
	}

	private boolean checkValid( double doubleRange )
	{
		Date now = new Date();
		long range = (long)(doubleRange * 3.6E06);
		// Walks from the latest period backwards, subtracting the lengths of periods that start
		// after now until the needed milliseconds are used up; meeting a period that has already
		// started first clears the flag, and nothing here sets it back. Example: 10 hours needed,
		// last two periods 8 hours each in the future: 36,000,000 minus 2 × 28,800,000 drops below
		// zero and the flag is kept.
		for( int index = availabilityPeriods.size() - 1; index >= 0 && range > 0; )
		{
			PeriodOfTime pot = availabilityPeriods.get( index-- );
			if( !pot.isBeforePeriod( now ) )
			{
				valid = false;
				continue;
			}
			range -= pot.getPeriodLength();
		}
		return valid;
	}

	public boolean canHandle( ArrayList<PeriodOfTime> workingHours, double neededRange )
	{
		// Requires both an equal template per compareWorkingHours and enough future working time
		// for neededRange hours.
		return TimelineUtilities.compareWorkingHours( attendanceTimes, workingHours ) && checkValid( neededRange );
	}

	public boolean isAccessibleNow()
	{
		return TimelineUtilities.findDatePosition( availabilityPeriods, new Date(), false ) != -1;
	}


	protected SpecificThresholdValues calculateThresholdValues( Date pointOfTime, double[] hours )
	{
		// A target already in the past gets no red or yellow date.
		if( pointOfTime.getTime() < System.currentTimeMillis() )
		{
			return new SpecificThresholdValues( pointOfTime, null, null );
		}

		int index = TimelineUtilities.findDatePosition( availabilityPeriods, pointOfTime, true );
		if( index > -1 )
		{
			Date redValue = null;
			Date yellowValue = null;
			Date clculationPoint = pointOfTime;
			long neededMilis = (long)(hours[0] * 3.6E06);
			for( int i = 0; i < hours.length; i++ )
			{
				PeriodOfTime period = availabilityPeriods.get( index );
				if( period.isInPeriod( clculationPoint ) )
				{
					// Adding the gap to the period end lets the loop below subtract the full
					// length while only the part before the point counts. Example: period
					// 8:00-16:00, point 12:00, hours[0] 6: 6h+4h = 10h, the whole 8h period is
					// taken, 2h remain, and the previous 8:00-16:00 period yields 14:00 as red
					// date.
					neededMilis += period.gapToEnd( clculationPoint );
				}
				else if( period.isBeforePeriod( clculationPoint ) )
				{
					// The point lies before this period, so counting starts with the preceding
					// one.
					period = getPeriod( availabilityPeriods, --index );
				}

				for( ; period != null && neededMilis >= period.getPeriodLength(); neededMilis -= period.getPeriodLength(), period = getPeriod( availabilityPeriods, --index ) );

				if( period != null )
				{
					if( i == 0 )
					{
						redValue = period.getWithOffset( -neededMilis, false );
						clculationPoint = redValue;
						// Yellow is searched backwards from the red date, so only hours[1] -
						// hours[0] is still needed; hours must hold at least two values.
						neededMilis = (long)((hours[1] - hours[0]) * 3.6E06);
					}
					else
					{
						yellowValue = period.getWithOffset( -neededMilis, false );
					}
				}
				// Running out of periods leaves any date not yet found null.
				if( index == -1 )
					break;
			}

			if( HDLogger.isDebug() )
				HDLogger.debug( "Target: " + pointOfTime +  " Red: " + redValue + "(" +  hours[0] + ") Yellow: " + yellowValue + "(" +  hours[1] + ")" );
			return new SpecificThresholdValues( pointOfTime, redValue, yellowValue );
		}

		return new SpecificThresholdValues( pointOfTime, null, null, false );
	}

	protected long calcWorkingHours( Date startOfPeriod, Date endOfPeriod )
	{
		int index = TimelineUtilities.findDatePosition( availabilityPeriods, startOfPeriod, true );
		PeriodOfTime period = availabilityPeriods.get( index++ );
		long workingTime = 0;
		// The first period's share: both dates inside gives their difference; only the start
		// inside gives the rest of the period; only the end inside gives the time from period
		// start to end; neither counts the whole period unless the end lies before it.
		if( period.isInPeriod( startOfPeriod ) )
		{
			if( period.isInPeriod( endOfPeriod ) )
			{
				return endOfPeriod.getTime() - startOfPeriod.getTime();
			}
			else
			{
				workingTime = period.gapToEnd( startOfPeriod );
			}
		}
		else
		{
			if( period.isInPeriod( endOfPeriod ) )
			{
				return period.gapToStart( endOfPeriod );
			}
			else if( !period.isBeforePeriod( endOfPeriod ) )
			{
				workingTime = period.getPeriodLength();
			}
		}

		// Later periods add their full length until one contains the end, which adds only its
		// part, or lies after the end.
		while( index < availabilityPeriods.size() )
		{
			period = availabilityPeriods.get( index++ );

			if( period.isInPeriod( endOfPeriod ) )
			{
				workingTime += period.gapToStart( endOfPeriod );
				break;
			}
			else if( period.isBeforePeriod( endOfPeriod ) )
			{
				break;
			}
			workingTime += period.getPeriodLength();
		}

		return workingTime;
	}

	public Date calculatePeriodUp( Date pointOfTime, double hours )
	{
		int index = TimelineUtilities.findDatePosition( availabilityPeriods, pointOfTime, true );
		if( index > -1 )
		{
			long neededMilis = (long)(hours * 3.6E06);
			PeriodOfTime period = availabilityPeriods.get( index );
			if( period.isInPeriod( pointOfTime ) )
			{
				long gap = period.gapToEnd( pointOfTime );
				if( gap >= neededMilis )
				{
					return new Date( pointOfTime.getTime() + neededMilis );
				}
				else
				{
					neededMilis -= gap;
					period = getPeriod( availabilityPeriods, ++index );
				}
			}

			// The > keeps a need equal to a period's length ending at that period's end instead of
			// moving on to the next period.
			for( ; period != null && neededMilis > period.getPeriodLength(); neededMilis -= period.getPeriodLength(), period = getPeriod( availabilityPeriods, ++index ) );


			if( period != null )
			{
				return period.getWithOffset( neededMilis, true );
			}
			else
			{
				HDLogger.error( "Can not reach end of period calculation" );
				if( HDLogger.isDebug() )
					TimelineUtilities.printListContent( "Content", availabilityPeriods );
			}
		}
		else
		{
			HDLogger.error( "No starting point for period calculation " + pointOfTime );
			if( HDLogger.isDebug() )
				TimelineUtilities.printListContent( "Content", availabilityPeriods );
		}

		return null;
	}

	private PeriodOfTime getPeriod( List<PeriodOfTime> periods, int index )
	{
		return index > -1 && index < periods.size() ? periods.get( index ) : null;
	}

	private void setCalendarStart( Calendar calendar )
	{
		// Moves to Monday 00:00 of the week. Saturday gives 2 - 7 = -5, the Monday before; Sunday
		// gives 2 - 1 - 7 = -6, also the Monday before.
		int weekDayKorrektur = 2 - calendar.get( Calendar.DAY_OF_WEEK ); // Week start: 2 - Monday; 1 - Sunday
		if( weekDayKorrektur > 0 )
			weekDayKorrektur -= 7;
		if( weekDayKorrektur != 0 )
			calendar.add( Calendar.DATE, weekDayKorrektur );
		calendar.set( Calendar.HOUR_OF_DAY, 0 );
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
	}

	private void calculateTimeLine( List<PeriodOfTime> nonWorkingDays )
	{
		Calendar calendar = Calendar.getInstance();
		setCalendarStart( calendar );

		long refereceTime = calendar.getTimeInMillis();

		long neededMilis = (long)(calculatioTimeRange * 3.6E06);
		// The calendar steps back before each week is created, so this pass begins with the
		// previous week and stops once past weeks hold the range.
		for( ; neededMilis > 0; neededMilis -= createWeekPeriod( calendar, nonWorkingDays ) )
		{
			calendar.add( Calendar.WEEK_OF_YEAR, -1 );
		}

		calendar.setTimeInMillis( refereceTime );
		// The current week is added on its own and does not count toward the forward range, which
		// starts with the following week.
		createWeekPeriod( calendar, nonWorkingDays );

		neededMilis = (long)(calculatioTimeRange * 3.6E06);
		for( ; neededMilis > 0; neededMilis -= createWeekPeriod( calendar, nonWorkingDays ) )
		{
			calendar.add( Calendar.WEEK_OF_YEAR, 1 );
		}

		// The backward pass appended weeks newest first, so the index-based walks need this
		// ordering by PeriodOfTime.compare.
		Collections.sort( availabilityPeriods, new Comparator<PeriodOfTime>()
		{
			@Override
			public int compare( PeriodOfTime o1, PeriodOfTime o2 )
			{
				return o1.compare( o2 );
			}
		} );
	}


	private long createWeekPeriod( Calendar calendar, List<PeriodOfTime> nonWorkingDays )
	{
		long weekWorkingTime = 0L;
		long baseTime = calendar.getTimeInMillis();
		for( PeriodOfTime pt : attendanceTimes )
		{
			Date start = pt.getWithOffset( baseTime, true );

			// A template period is dropped when its start is found in nonWorkingDays; the returned
			// sum covers only kept periods and is what calculateTimeLine subtracts.
			if( TimelineUtilities.findDatePosition( nonWorkingDays, start, false ) == -1 )
			{
				Date end = pt.getWithOffset( baseTime, false );
				PeriodOfTime newP = new PeriodOfTime( start, end );
				weekWorkingTime += newP.getPeriodLength();
				availabilityPeriods.add( newP );
			}
		}

		return weekWorkingTime;
	}

}
