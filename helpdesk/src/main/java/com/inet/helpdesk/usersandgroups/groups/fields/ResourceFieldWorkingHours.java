package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Field that contains the working hours of a resource
 */
public class ResourceFieldWorkingHours extends UserGroupField<ResourceFieldWorkingHours.WorkingHours>
{

  public static final String KEY = "resourceworkinghours";

  /**
   * Monday to Friday, 08:00 to 17:00, i.e. 5 × 9 h = 45 h a week. Days without an entry are days
   * off.
   */
  public static final WorkingHours DEFAULT_WORKING_HOURS = createDefaultWorkingHours();

  /**
   * Create a new instance
   */
  public ResourceFieldWorkingHours()
  {
    // A new field starts with no working days at all, not with DEFAULT_WORKING_HOURS.
    super( KEY, WorkingHours.createEmpty(), FieldTypeFactory.auto().withoutSearchTag() );
  }

  /**
   * Creates the default working hours for {@link #DEFAULT_WORKING_HOURS}
   */
  private static WorkingHours createDefaultWorkingHours()
  {
    // One range object is shared by all five days. HourRange has no setters, so it cannot change
    // under them.
    HourRange range = new HourRange( LocalTime.of( 8, 0 ), LocalTime.of( 17, 0 ) );
    Map<DayOfWeek, HourRange> map = new HashMap<>();
    map.put( DayOfWeek.MONDAY, range );
    map.put( DayOfWeek.TUESDAY, range );
    map.put( DayOfWeek.WEDNESDAY, range );
    map.put( DayOfWeek.THURSDAY, range );
    map.put( DayOfWeek.FRIDAY, range );
    return new WorkingHours( map );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( WorkingHours value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    Map<DayOfWeek, HourRange> hourRanges = value.getHourRanges();
    Collection<HourRange> values = hourRanges.values();
    for( HourRange hourRange : values )
    {
      // A null range, or one with neither bound set, counts as a day off and passes. && binds
      // tighter than ||.
      if( hourRange == null || hourRange.getStart() == null && hourRange.getEnd() == null )
      {
        continue;
      }
      // Exactly one bound set is an error; both bounds must be present or both absent.
      if( hourRange.getStart() == null ^ hourRange.getEnd() == null )
      {
        throw new IllegalArgumentException( HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.error.twovalues" ) );
      }
      // Both bounds are non-null here. A start equal to the end passes as a zero-length day.
      if( hourRange.getStart().isAfter( hourRange.getEnd() ) )
      {
        throw new IllegalArgumentException( HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.error.endbeforestart" ) );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WorkingHours copyValue( WorkingHours workingHours )
  {
    // The constructor copies the map, but the HourRange entries are shared between the copy and
    // the original.
    return new WorkingHours( workingHours.getHourRanges() );
  }

  @JsonData
  public static class WorkingHours
  {

    /**
     * The deserialization path does not run the public constructor's null checks, so validate does
     * not rely on them and skips null ranges.
     */
    private Map<DayOfWeek, HourRange> hourRanges = Collections.emptyMap();

    /**
     * Default Constructor
     */
    private WorkingHours()
    {
      // used for deserialization
    }

    /**
     * @param hourRanges a map with the working hours for the user. Keys that are not present, will be interpreted as not
     *        working on this day.
     */
    public WorkingHours( Map<DayOfWeek, HourRange> hourRanges )
    {
      if( hourRanges == null )
      {
        throw new IllegalArgumentException( "map must not be null" );
      }
      if( hourRanges.containsKey( null ) )
      {
        throw new IllegalArgumentException( "map must not contain null as key" );
      }
      if( hourRanges.containsValue( null ) )
      {
        throw new IllegalArgumentException( "map must not contain null as value" );
      }
      // The copy keeps later changes to the caller's map out, and the unmodifiable wrapper keeps
      // callers from changing this one.
      this.hourRanges = Collections.unmodifiableMap( new HashMap<>( hourRanges ) );
    }

    /**
     * Helper function to create an empty WorkingHours object
     */
    public static WorkingHours createEmpty()
    {
      return new WorkingHours( Collections.emptyMap() );
    }

    /**
     * @return the range of working hours as a {@link HourRange} for the given day.
     */
    public HourRange getHourRange( DayOfWeek day )
    {
      // Returns null for a day without working hours.
      return hourRanges.get( day );
    }

    /**
     * @return an unmodifiable map with all the set working hours
     */
    public Map<DayOfWeek, HourRange> getHourRanges()
    {
      return hourRanges;
    }

    /**
     * @return true if the sum of all working hours per week is less than one hour
     */
    public boolean areLessThanOneHourPerWeek()
    {
      // Sums the seconds of all days. For example, Monday 08:00–08:30 plus Tuesday 09:00–09:20
      // gives 1800 + 1200 = 3000 < 3600, so the result is true. An empty map gives 0, which is
      // also true.
      int totalWorkingSeconds = 0;
      for( HourRange hourRange : hourRanges.values() )
      {
        if( hourRange == null || hourRange.getStart() == null || hourRange.getEnd() == null )
        {
          continue;
        }
        totalWorkingSeconds += ChronoUnit.SECONDS.between( hourRange.getStart(), hourRange.getEnd() );
      }
      return totalWorkingSeconds < TimeUnit.HOURS.toSeconds( 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ( ( hourRanges == null ) ? 0 : hourRanges.hashCode() );
      return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
      {
        return true;
      }
      if( obj == null )
      {
        return false;
      }
      if( getClass() != obj.getClass() )
      {
        return false;
      }
      WorkingHours other = (WorkingHours)obj;
      if( hourRanges == null )
      {
        if( other.hourRanges != null )
        {
          return false;
        }
      }
      else if( !hourRanges.equals( other.hourRanges ) )
      {
        return false;
      }
      return true;
    }

  }

  /**
   * Start and end of one working day. Only the time of day matters; validate rejects an end before
   * the start.
   */
  @JsonData
  public static class HourRange
  {

    private Date start;

    private Date end;

    /**
     * @param start the start of the user is working on the given day.
     * @param end end of the user is working on the given day.
     */
    public HourRange( LocalTime start, LocalTime end )
    {
      // Only hour, minute and second are ever read back. With java.util.Date's year counted from
      // 1900 and its zero-based month, the date part is February 1, 3870, and carries no meaning.
      // The constructor and the getters both use the default time zone.
      this.start = new Date( 1970, 1, 1, start.getHour(), start.getMinute(), start.getSecond() );
      this.end = new Date( 1970, 1, 1, end.getHour(), end.getMinute(), end.getSecond() );
    }

    /**
     * Default Constructor
     */
    public HourRange()
    {
      // used for deserialization
    }

    /**
     * @return start the start of the user is working on the given day.
     */
    public LocalTime getStart()
    {
      // null when the range was deserialized without a start.
      if( start == null )
      {
        return null;
      }
      return LocalTime.of( start.getHours(), start.getMinutes(), start.getSeconds() );
    }

    /**
     * @return end of the user is working on the given day.
     */
    public LocalTime getEnd()
    {
      if( end == null )
      {
        return null;
      }
      return LocalTime.of( end.getHours(), end.getMinutes(), end.getSeconds() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
      // Hashes the time-of-day fields, matching equals, which compares LocalTime values rather
      // than whole Dates. Either bound may be null.
      final int prime = 31;
      int result = 1;
      result = prime * result + Objects.hashCode( getEnd() );
      result = prime * result + Objects.hashCode( getStart() );
      return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
      {
        return true;
      }
      if( obj == null )
      {
        return false;
      }
      if( getClass() != obj.getClass() )
      {
        return false;
      }
      HourRange other = (HourRange)obj;
      // Compared as LocalTime, so Dates that differ only in their date part are equal.
      if( !Objects.equals( other.getEnd(), getEnd() ) )
      {
        return false;
      }
      if( !Objects.equals( other.getStart(), getStart() ) )
      {
        return false;
      }
      return true;
    }

  }

}
