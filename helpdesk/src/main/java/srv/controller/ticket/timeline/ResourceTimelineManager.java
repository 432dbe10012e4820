package srv.controller.ticket.timeline;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.timeline.PeriodOfTime;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helper class that handle the resource WorkingHours for actual change service requests.
 */
public class ResourceTimelineManager
{

  /**
   * Single shared instance; all callers go through getInstance().
   */
  private static ResourceTimelineManager instance = new ResourceTimelineManager();

  /** The current stored time lines for later reuse. */
  private List<WorkingHourTimeline> timeLines = new ArrayList<>();

  /** The last handled public holiday for the time lins. */
  private List<PeriodOfTime> nonWorkingDays;

  private static TimelineDataHandler timelineDataHandler;

  /**
   * Each call looks up the TimelineDataHandler again and stores it in the static field. The
   * instance methods use that field, so getInstance() must have been called before any of them.
   */
  public static ResourceTimelineManager getInstance()
  {
    timelineDataHandler = ServerPluginManager.getInstance().getSingleInstance(
        TimelineDataHandler.class );
    return instance;
  }

  /**
   * Method to calculate the possible escalation and warning time of a priority.
   *
   * @param resourceId the resource which should work on the ticket
   * @param priorityId the current priority of the ticket
   * @param begin the beginning or wakeUp time of the first part
   * @return the values of the escalation and warning time
   */
  public SpecificThresholdValues calculateEscalation( Integer resourceId, Integer priorityId, Date begin )
  {
    double escalationPeriod = timelineDataHandler.getPriorityEscalationTime( priorityId );
    // Written as !(x > 0) so that zero, negative and NaN periods all mean no escalation.
    if( !( escalationPeriod > 0 ) )
    {
      return null;
    }

    WorkingHourTimeline rct = getTimelineForResource( resourceId, escalationPeriod );
    // first calculate the escalation time
    Date escalationTime = rct.calculatePeriodUp( begin, escalationPeriod );
    if( escalationTime == null )
    {
      return null;
    }
    // now check the different warning times
    double yellowThreshold = TimelineUtilities.getThresholdPeriodFor( TimelineUtilities.ExecutionType.ESCALATION_WARNING_YELLOW );
    double redThreshold = TimelineUtilities.getThresholdPeriodFor( TimelineUtilities.ExecutionType.ESCALATION_WARNING_RED );
    // Red is passed before yellow.
    return rct.calculateThresholdValues( escalationTime, new double[]{ redThreshold, yellowThreshold } );
  }

  /**
   * Method to calculate the possible threshold values of a deadline.
   *
   * @param resourceId the resource which should work on the ticket
   * @param deadline the calculated deadline
   * @return the values of the deadline
   */
  public SpecificThresholdValues calculateDeadlineThresholdValues( Integer resourceId, Date deadline )
  {
    double yellowThreshold = TimelineUtilities.getThresholdPeriodFor( TimelineUtilities.ExecutionType.DEADLINE_WARNING_YELLOW );
    double redThreshold = TimelineUtilities.getThresholdPeriodFor( TimelineUtilities.ExecutionType.DEADLINE_WARNING_RED );
    WorkingHourTimeline rct = getTimelineForResource( resourceId, 0 );
    return rct.calculateThresholdValues( deadline, new double[]{ redThreshold, yellowThreshold } );
  }

  /**
   * Adds the working time of the resource between the two moments to the result, day by day,
   * skipping holidays and days without working hours.
   *
   * @param resourceId the id of the resource
   * @param startOfPeriod the start of the period
   * @param endOfPeriod the end of the period
   * @param result the calculator that collects the working time
   */
  public void calculateWorkingTime( Integer resourceId, Timestamp startOfPeriod, Timestamp endOfPeriod,
                                    ResultCalculator result )
  {
    // A missing bound or a reversed period adds nothing. An equal start and end is still
    // processed.
    if( startOfPeriod == null || endOfPeriod == null || endOfPeriod.before( startOfPeriod ) )
    {
      return;
    }

    List<PeriodOfTime> holidays = TimelineUtilities.readFeiertage();
    UserGroupInfo resource = HDUsersAndGroups.getResource( resourceId );
    // An unknown resource falls back to the default working hours.
    ResourceFieldWorkingHours.WorkingHours wh = resource != null ? resource.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS )
        : ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS;
    LocalDateTime ldtStart = startOfPeriod.toLocalDateTime();
    LocalDateTime ldtEnd = endOfPeriod.toLocalDateTime();
    LocalDate ldEnd = ldtEnd.toLocalDate();

    Calendar calendar = Calendar.getInstance();
    calendar.setTime( startOfPeriod );
    // The first day is bounded by both the start and the end. When both fall on the same day, the
    // loop below stops at its first step.
    int dw = convert( calendar.get( Calendar.DAY_OF_WEEK ) );
    ResourceFieldWorkingHours.HourRange dayRange = wh.getHourRange( DayOfWeek.of( dw ) );
    if( dayRange != null && TimelineUtilities.findDatePosition( holidays, startOfPeriod, false ) == -1 )
    {
      // add the part
      result.addDayPart( dayRange, ldtStart, ldtEnd );
    }
    while( true )
    {
      // Steps one calendar day at a time and compares dates only. The loop ends once the day is
      // after the end date.
      calendar.add( Calendar.DAY_OF_YEAR, 1 );
      LocalDate test = new Timestamp( calendar.getTimeInMillis() ).toLocalDateTime().toLocalDate();
      if( ldEnd.isBefore( test ) )
      {
        break;
      }
      dw = convert( calendar.get( Calendar.DAY_OF_WEEK ) );
      dayRange = wh.getHourRange( DayOfWeek.of( dw ) );
      // Days without an hour range and holidays are skipped entirely.
      if( dayRange == null || TimelineUtilities.findDatePosition( holidays, calendar.getTime(), false ) != -1 )
      {
        continue;
      }

      // Only the last day is cut at the end moment. The days in between count fully.
      if( ldEnd.equals( test ) )
      {
        // add the part
        result.addDayPart( dayRange, null, ldtEnd );
      }
      else
      {
        result.addDay( dayRange );
      }
    }
  }

  /**
   * convert from java Calender.DAY_OF_WEEK to java DayOfWeek
   */
  private static int convert( int in )
  {
    // Calendar counts Sunday=1 to Saturday=7, while DayOfWeek counts Monday=1 to Sunday=7. For
    // example, SUNDAY 1 becomes 7 and MONDAY 2 becomes 1.
    if( in == 1 )
    {
      return 7;
    }
    return in - 1;
  }

  /**
   * Calculate the deadline using the resource working hours for the given resource.
   *
   * @param resourceId The id of the resource.
   * @param priorityId The priority with the deadline.
   * @return The calculated date or null if there is no deadline definition.
   */
  public Date calcDeadline( Integer resourceId, Integer priorityId )
  {
    // The deadline is counted from the current moment.
    return calcTargetTime( resourceId, priorityId, new Timestamp( System.currentTimeMillis() ) );
  }

  public boolean isResourceAccessibleNow( Integer resourceId )
  {
    WorkingHourTimeline rct = getTimelineForResource( resourceId, 0 );
    return rct.isAccessibleNow();
  }

  /**
   * Calculate the deadline using the resource working hours for the given resource.
   *
   * @param resourceId The id of the user or resource.
   * @param priorityId The id of the priority with the deadline.
   * @param begin the beginning date
   * @return The calculated deadline or null if there is no deadline specified
   */
  public Date calcTargetTime( Integer resourceId, Integer priorityId, Date begin )
  {
    // Without a resource there is no deadline. A deleted priority is treated as having no
    // deadline.
    if( resourceId != null )
    {
      PriorityVO priorityVO = PriorityManager.getInstance().get( priorityId );
      double deadlinePeriod = priorityVO.isDeleted() ? 0.0d : priorityVO.getDeadline();
      if( deadlinePeriod > 0 )
      {
        return calcMomentUsingResourceWorkingHours( begin, deadlinePeriod, resourceId );
      }
    }
    return null;
  }

  /**
   * Calculate the given period using the working hours of resource with the given id.
   *
   * @param begin The start moment of the period.
   * @param timePeriodInHours The requested time period.
   * @param resourceId The id of the resource that searched the time period.
   * @return The date of the calculated period.
   */
  public Date calcMomentUsingResourceWorkingHours( Date begin, double timePeriodInHours, Integer resourceId )
  {
    WorkingHourTimeline rct = getTimelineForResource( resourceId, timePeriodInHours );

    // now calc!
    return rct.calculatePeriodUp( begin, timePeriodInHours );
  }

  /**
   * Read the holiday and other non available workingdays from the settings and create a new
   * ResourceTime or return time. When this day is changed all ResourceTimes will be refreshed.
   *
   * @return the new ResourceTime object.
   */
  public synchronized WorkingHourTimeline getTimelineForResource( Integer resourceId, double neededHours )
  {
    // the list of free times
    List<PeriodOfTime> hollidays = TimelineUtilities.readFeiertage();

    // hollidays changed?
    if( !TimelineUtilities.compareWorkingHours( nonWorkingDays, hollidays ) )
    {
      HDLogger.info( "New list of non working days." );
      // revalidate all ResourceTime, there is one with this problems!
      nonWorkingDays = hollidays;
      // When the holidays change, the cached timelines are dropped. Stored results are then
      // recalculated on a separate thread. This happens only if timelines already existed, so the
      // first call starts no thread.
      if( timeLines.size() > 0 )
      {
        timeLines = new ArrayList<>();
        ( new Thread( "Revalidate time line calculations" ) {

          @Override
          public void run()
          {
            TimelineUtilities.baseSettingsChanged( true, true );
          }
        } ).start();
      }
    }
    ArrayList<PeriodOfTime> attendanceTimes = timelineDataHandler.getResourceAttendanceTimes( resourceId );

    // Walks backwards so that removing an invalid entry does not skip the next one. Newer
    // timelines are also tried first.
    for( int i = timeLines.size() - 1; i >= 0; i-- )
    {
      WorkingHourTimeline rct = timeLines.get( i );
      if( rct.canHandle( attendanceTimes, neededHours ) )
      {
        return rct;
      }
      if( !rct.isValid() )
      {
        timeLines.remove( rct );
      }
    }
    // The new timeline gets the holiday list read in this call.
    WorkingHourTimeline newTimline = new WorkingHourTimeline( attendanceTimes, nonWorkingDays );
    timeLines.add( newTimline );
    HDLogger.info( "Now " + timeLines.size() + " time lines available." );
    return newTimline;
  }
}
