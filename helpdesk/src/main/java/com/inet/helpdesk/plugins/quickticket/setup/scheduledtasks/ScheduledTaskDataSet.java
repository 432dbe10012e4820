/*
 * Mutable data holder for one scheduled task definition, with plain getters and setters and no
 * validation or logic linking fields. The integer constants give the codes for the interval type,
 * day option and interval-type option fields. Setters accept any int, so callers must keep these
 * fields within the matching constant group. The GUID and date accessors carry Nonnull/Nullable
 * annotations, and the dates are boxed Long so that null can stand for an unset date.
 */
package com.inet.helpdesk.plugins.quickticket.setup.scheduledtasks;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public class ScheduledTaskDataSet
{
  /**
   * Interval type codes start at 1, so a new instance's intervalType of 0 matches none of them
   * until it is set.
   */
  public static final int INTERVAL_TYPE_DAY = 1;
  public static final int INTERVAL_TYPE_WEEK = 2;
  public static final int INTERVAL_TYPE_MONTH = 3;

  /**
   * Day option groups all start at 0, so the same int means a different day depending on the
   * interval type: 0 is ENTIRE_WEEK here, MONDAY in the weekly group and FIRST in the monthly
   * group.
   */
  public static final int DAILY_DAY_OPTION_ENTIRE_WEEK = 0;
  public static final int DAILY_DAY_OPTION_WORKDAYS_ONLY = 1;

  /**
   * Weekdays run 0 for Monday to 6 for Sunday, unlike java.time.DayOfWeek, whose values run 1 to
   * 7.
   */
  public static final int WEEKLY_DAY_OPTION_MONDAY = 0;
  public static final int WEEKLY_DAY_OPTION_TUESDAY = 1;
  public static final int WEEKLY_DAY_OPTION_WEDNESDAY = 2;
  public static final int WEEKLY_DAY_OPTION_THURSDAY = 3;
  public static final int WEEKLY_DAY_OPTION_FRIDAY = 4;
  public static final int WEEKLY_DAY_OPTION_SATURDAY = 5;
  public static final int WEEKLY_DAY_OPTION_SUNDAY = 6;

  /**
   * FIFTEENTH has the value 5, after LAST at 4, so comparing these codes by size does not follow
   * calendar order.
   */
  public static final int MONTHLY_DAY_OPTION_FIRST = 0;
  public static final int MONTHLY_DAY_OPTION_SECOND = 1;
  public static final int MONTHLY_DAY_OPTION_THIRD = 2;
  public static final int MONTHLY_DAY_OPTION_FOURTH = 3;
  public static final int MONTHLY_DAY_OPTION_LAST = 4;
  public static final int MONTHLY_DAY_OPTION_FIFTEENTH = 5;

  /**
   * DAY and WEEKDAY take 0 and 1, and Monday to Sunday follow at 2 to 8, so a weekday here equals
   * its weekly code plus 2, e.g. Friday 4 + 2 = 6.
   */
  public static final int MONTHLY_INTERVAL_TYPE_OPTION_DAY = 0;
  public static final int MONTHLY_INTERVAL_TYPE_OPTION_WEEKDAY = 1;
  public static final int MONTHLY_INTERVAL_TYPE_OPTION_MONDAY = 2;
  public static final int MONTHLY_INTERVAL_TYPE_OPTION_TUESDAY = 3;
  public static final int MONTHLY_INTERVAL_TYPE_OPTION_WEDNESDAY = 4;
  public static final int MONTHLY_INTERVAL_TYPE_OPTION_THURSDAY = 5;
  public static final int MONTHLY_INTERVAL_TYPE_OPTION_FRIDAY = 6;
  public static final int MONTHLY_INTERVAL_TYPE_OPTION_SATURDAY = 7;
  public static final int MONTHLY_INTERVAL_TYPE_OPTION_SUNDAY = 8;


  /**
   * Stays 0 until set.
   */
  private int          scheduledTaskID;
  private String       displayName;
  private String       subject;
  private int          categoryID;
  private String       ticketText;
  private boolean      isHTML;
  /**
   * Annotated Nonnull on its accessors, yet the field starts as null, so it must be set before
   * getTicketOwnerID is relied on.
   */
  private GUID         ticketOwnerID;
  /**
   * May stay null; its accessors are annotated Nullable.
   */
  private GUID         resourceID;
  private int          priorityID;
  private int          classificationID;
  private int          itilID;
  /**
   * The four custom fields hold free text and are stored unchanged, null included.
   */
  private String       customField1;
  private String       customField2;
  private String       customField3;
  private String       customField4;
  private String       identifier;
  /**
   * Read through the constant groups above; nothing here checks that a value belongs to its group.
   */
  private int          intervalType;
  private int          dayOption;
  private int          intervalTypeOption;
  /**
   * The class fixes no unit or time zone for these values, and each getter returns null until its
   * setter is called.
   */
  private Long         startExecutionDate;
  private Long         nextExecutionDate;
  private Long         endExecutionDate;
  /**
   * Has no constant group and defaults to 0.
   */
  private int timeInterval;

  public int getScheduledTaskID()
  {
    return scheduledTaskID;
  }

  public void setScheduledTaskID( int scheduledTaskID )
  {
    this.scheduledTaskID = scheduledTaskID;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName( String displayName )
  {
    this.displayName = displayName;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject( String subject )
  {
    this.subject = subject;
  }

  public int getCategoryID()
  {
    return categoryID;
  }

  public void setCategoryID( int categoryID )
  {
    this.categoryID = categoryID;
  }

  public String getTicketText()
  {
    return ticketText;
  }

  public void setTicketText( String ticketText )
  {
    this.ticketText = ticketText;
  }

  public boolean isHTML()
  {
    return isHTML;
  }

  /**
   * By JavaBeans naming this setter does not pair with isHTML, so introspection sees a read-only
   * HTML property and a separate write-only IsHTML property.
   */
  public void setIsHTML( boolean html )
  {
    isHTML = html;
  }

  public @Nonnull GUID getTicketOwnerID()
  {
    return ticketOwnerID;
  }

  public void setTicketOwnerID( @Nonnull GUID ticketOwnerID )
  {
    this.ticketOwnerID = ticketOwnerID;
  }

  public @Nullable GUID getResourceID()
  {
    return resourceID;
  }

  public void setResourceID( @Nullable GUID resourceID )
  {
    this.resourceID = resourceID;
  }

  public int getPriorityID()
  {
    return priorityID;
  }

  public void setPriorityID( int priorityID )
  {
    this.priorityID = priorityID;
  }

  public int getClassificationID()
  {
    return classificationID;
  }

  public void setClassificationID( int classificationID )
  {
    this.classificationID = classificationID;
  }

  public int getItilID()
  {
    return itilID;
  }

  public void setItilID( int itilID )
  {
    this.itilID = itilID;
  }

  public String getCustomField1()
  {
    return customField1;
  }

  public void setCustomField1( String customField1 )
  {
    this.customField1 = customField1;
  }

  public String getCustomField2()
  {
    return customField2;
  }

  public void setCustomField2( String customField2 )
  {
    this.customField2 = customField2;
  }

  public String getCustomField3()
  {
    return customField3;
  }

  public void setCustomField3( String customField3 )
  {
    this.customField3 = customField3;
  }

  public String getCustomField4()
  {
    return customField4;
  }

  public void setCustomField4( String customField4 )
  {
    this.customField4 = customField4;
  }

  public String getIdentifier()
  {
    return identifier;
  }

  public void setIdentifier( String identifier )
  {
    this.identifier = identifier;
  }

  public int getIntervalType()
  {
    return intervalType;
  }

  public void setIntervalType( int intervalType )
  {
    this.intervalType = intervalType;
  }

  public int getDayOption()
  {
    return dayOption;
  }

  public void setDayOption( int dayOption )
  {
    this.dayOption = dayOption;
  }

  public int getIntervalTypeOption()
  {
    return intervalTypeOption;
  }

  public void setIntervalTypeOption( int intervalTypeOption )
  {
    this.intervalTypeOption = intervalTypeOption;
  }

  public @Nullable Long getStartExecutionDate()
  {
    return startExecutionDate;
  }

  public void setStartExecutionDate( @Nullable Long startExecutionDate )
  {
    this.startExecutionDate = startExecutionDate;
  }

  public @Nullable Long getNextExecutionDate()
  {
    return nextExecutionDate;
  }

  public void setNextExecutionDate( @Nullable Long nextExecutionDate )
  {
    this.nextExecutionDate = nextExecutionDate;
  }

  public @Nullable Long getEndExecutionDate()
  {
    return endExecutionDate;
  }

  public void setEndExecutionDate( @Nullable Long endExecutionDate )
  {
    this.endExecutionDate = endExecutionDate;
  }

  public int getTimeInterval()
  {
    return timeInterval;
  }

  public void setTimeInterval( int timeInterval )
  {
    this.timeInterval = timeInterval;
  }
}
