/*
 * Edits one weekday of a resource's working hours; one instance exists per DayOfWeek. The key and
 * priority come from the day number, so Monday is "resourceworkinghours1" with priority 1. Reading
 * picks this day's range out of the shared WorkingHours value. save merges this day into that
 * value, and validate checks the day alone.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import static com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.HourRange;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.WorkingHours;
import com.inet.helpdesk.usersandgroups.ui.fields.values.TimeRangeFieldValue;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the field for each day.
 * 
 */
public class ResHourRangeGroupFieldDefinition extends GroupFieldDefinition<HourRange>
{
  private final DayOfWeek dayOfWeek;
  private final static String FIELD_TYPE = "fieldtype_timerange";

  /**
   * @param groupKey the group key defining this field
   * @param dayOfWeek the day of week representing the field
   */
  public ResHourRangeGroupFieldDefinition(String groupKey, DayOfWeek dayOfWeek)
  {
    super( groupKey, "resourceworkinghours" + dayOfWeek.getValue(), FIELD_TYPE , dayOfWeek.getValue());
    this.dayOfWeek = dayOfWeek;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getAssociatedFieldKeys()
  {
    // Every day field reports the same shared key, because all seven days write one combined
    // field.
    return List.of("resourceworkinghours");
  }

  /** {@inheritDoc} */
  @Override
  public FieldValue getFieldValue( UserGroupInfo userGroup )
  {
    HourRange hourRange = null;

    // A group that is not stored yet shows the default working hours.
    WorkingHours workingHours = userGroup == null ? DEFAULT_WORKING_HOURS :
            userGroup.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );

    if(workingHours != null)
    {
      hourRange = workingHours.getHourRange(dayOfWeek);
    }

    if(hourRange != null)
    {
      TimeRangeFieldValue value = new TimeRangeFieldValue(hourRange);
      value.setVisibleInPreview( true );
      return value;
    }

    // A day without a range gives an empty value that is hidden from the preview.
    TimeRangeFieldValue value = new TimeRangeFieldValue();
    value.setVisibleInPreview( false );
    return value;

  }

  /** {@inheritDoc} */
  @Override
  public HourRange convertFromString( String value )
  {
    if(StringFunctions.isEmpty( value ) )
    {
      // Returns null for empty input, which save treats as leaving this day unchanged.
      return null;
    }

    return new Json().fromJson( value, HourRange.class );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    // The label is the full weekday name in the client's thread locale, for example "Monday".
    return dayOfWeek.getDisplayName( TextStyle.FULL, ClientLocale.getThreadLocale() );
  }

  /** {@inheritDoc} */
  @Override
  public void save( UserGroupInfo existingGroup, UserGroupUpdateData data, Object value )
  {
    MutableUserGroupData userGroupData = data.getUserGroupData();
    // Reads the value an earlier day field already put into this update, so the seven saves
    // accumulate. The first save falls back to the stored group value.
    WorkingHours currentWorkingHours = (WorkingHours)userGroupData.get( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );

    if(currentWorkingHours == null )
    {
      if(existingGroup != null)
      {
        currentWorkingHours = existingGroup.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS);
      }
    }

    Map<DayOfWeek, HourRange> hours = new HashMap<>();

    if(currentWorkingHours != null) {
      hours.putAll( currentWorkingHours.getHourRanges() );
    }
    if(value != null)
    {
        HourRange newRange = (HourRange)value;
        // A range with both ends null removes the day. A null value leaves the day as it was, and
        // any other range replaces it.
        if ( newRange.getStart() == null && newRange.getEnd() == null )
        {
          // this will indicate, that the user didn't provide start or end time
          hours.remove( dayOfWeek );
        }
        else
        {
          hours.put( dayOfWeek, newRange );
        }
    }
    userGroupData.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, new WorkingHours( hours ) );
  }

  /** {@inheritDoc} */
  @Override
  public void validate( Object value ) throws ClientMessageException
  {
    // Only this day is validated, wrapped in a single-entry WorkingHours. Any Throwable is
    // rethrown as a ClientMessageException carrying its message.
    Map<DayOfWeek, HourRange> hourRanges = new HashMap<>();

    if(value != null)
    {
      hourRanges.put( dayOfWeek, (HourRange)value );
    }

    try
    {
      HDUsersAndGroups.RES_FIELD_WORKING_HOURS.validate(  new WorkingHours( hourRanges ) );
    }
    catch( Throwable e )
    {
      throw new ClientMessageException( e.getMessage() );
    }
  }

  /**
   * Only available with the permission to create users and groups.
   */
  @Override
  public boolean isAvailable( UserGroupInfo group )
  {
    // The group argument is ignored, and availability depends only on the create-users permission.
    return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );
  }

}
