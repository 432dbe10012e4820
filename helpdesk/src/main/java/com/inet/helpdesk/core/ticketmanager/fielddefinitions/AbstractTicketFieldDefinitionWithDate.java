package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByDateRangeSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ticket field definition for date values.
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionWithDate extends TicketFieldDefinition
  implements TicketFieldDefinitionHDCore
{
  private Field<?> fieldInstance;

  private boolean shortDateFormat;

  public AbstractTicketFieldDefinitionWithDate( TicketAttribute<?> fieldInstance, boolean useShortDateFormat, int prio )
  {
    // Attribute fields never show the servicedesk link icon.
    super( fieldInstance, true, false, prio );
    this.fieldInstance = fieldInstance;
    this.shortDateFormat = useShortDateFormat;
  }

  public AbstractTicketFieldDefinitionWithDate( TicketField<?> fieldInstance, boolean supportsServicedesklinkIcon,
                                                boolean useShortDateFormat, int prio )
  {
    super( fieldInstance, true, supportsServicedesklinkIcon, prio );
    this.fieldInstance = fieldInstance;
    this.shortDateFormat = useShortDateFormat;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    Object value = ticket.getFieldOrAttributeValue( fieldInstance );
    if( value == null )
    {
      return null;
    }
    if( shortDateFormat )
    {
      // The stored value must be a Long in milliseconds; any other type throws ClassCastException.
      return DateTimeUtils.dateTimeToShortFormat( (Long)value );
    }
    else
    {
      return DateTimeUtils.dateTimeToLongFormat( (Long)value );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable Object valueFromDisplayValue( @Nonnull String displayValue )
  {
    // An empty string clears the value instead of failing to parse.
    if( displayValue.isEmpty() )
    {
      return null;
    }
    // First try: Parse with the current client locale
    Object result = tryParseWithLocale( displayValue, ClientLocale.getThreadLocale() );
    // The first format that parses wins. Order: client locale, German, US, UK, JVM default locale,
    // then the deprecated Date(String). An ambiguous string gets the meaning of the earliest
    // locale that accepts it.
    if( result != null )
    {
      return result;
    }

    // Fallback: Try common locales when client locale fails
    result = tryParseWithLocale( displayValue, Locale.GERMAN );
    if( result != null )
    {
      return result;
    }

    result = tryParseWithLocale( displayValue, Locale.US );
    if( result != null )
    {
      return result;
    }

    result = tryParseWithLocale( displayValue, Locale.UK );
    if( result != null )
    {
      return result;
    }

    // Fallback: use system default locale parsing
    try
    {
      DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
      // Default styles and the JVM default locale, but the client time zone, like the locale
      // attempts.
      dateTimeFormat.setTimeZone( ClientTimezone.getTimeZone() );
      Date parsed = dateTimeFormat.parse( displayValue );
      return parsed.getTime();
    }
    catch( ParseException e )
    {
      // continue with the last attempt
    }

    // Last resort: legacy date string parsing
    try
    {
      // The deprecated constructor throws IllegalArgumentException on failure. Without a zone in
      // the text it uses the JVM default zone, not the client zone.
      Date parsed = new Date( displayValue );
      return parsed.getTime();
    }
    catch( IllegalArgumentException e )
    {
      // Parse failures are only logged at debug level; the caller receives null.
      HDLogger.debug( "Failed to parse date display value with all fallback locales: " + displayValue, e );
      return null;
    }
  }

  /**
   * Helper method to try parsing a date with a specific locale
   *
   * @param displayValue the date string to parse
   * @param locale the locale to use for parsing
   * @return the parsed time in milliseconds, or null if parsing fails
   */
  private @Nullable Object tryParseWithLocale( @Nonnull String displayValue, @Nonnull Locale locale )
  {
    try
    {
      // Long display values are parsed with a MEDIUM date and SHORT time style in the client time
      // zone.
      if( !shortDateFormat )
      {
        // Long Format
        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, locale );
        dateTimeFormat.setTimeZone( ClientTimezone.getTimeZone() );
        Date parsed = dateTimeFormat.parse( displayValue );
        return parsed.getTime();
      }
      else
      {
        // Short Format

        // Try to parse as time
        DateFormat timeFormat = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
        timeFormat.setTimeZone( ClientTimezone.getTimeZone() );
        try
        {
          Date parsed = timeFormat.parse( displayValue );
          // Return time today
          // The parsed time of day is applied to the current day in the client zone.
          return toClientDate( parsed, false, locale );
        }
        catch( ParseException e )
        {
          // Not a time
        }

        // Try to parse weekday + time e.g. Di, 09:17
        String timePattern = ((SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.SHORT, locale )).toPattern();
        // Prefixes the locale's own short time pattern with an abbreviated weekday, for example
        // "EE, HH:mm".
        SimpleDateFormat weekdayTimeFormat = new SimpleDateFormat( "EE, " + timePattern, locale );
        weekdayTimeFormat.setTimeZone( ClientTimezone.getTimeZone() );
        try
        {
          Date parsed = weekdayTimeFormat.parse( displayValue );
          return toClientDate( parsed, true, locale );
        }
        catch( ParseException e )
        {
          // Not a weekday
        }

        // Try to parse full date
        DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
        dateFormat.setTimeZone( ClientTimezone.getTimeZone() );
        // A ParseException here reaches the outer catch, so this locale yields null.
        Date parsed = dateFormat.parse( displayValue );
        return parsed.getTime();
      }
    }
    catch( ParseException e )
    {
      // This locale didn't work, return null to try next locale
      return null;
    }
  }

  /**
   * Applies the parsed time of day (and optionally weekday) to the current week in the client zone.
   *
   * @param parsed the parsed date
   * @param withWeekday true to take the weekday of the parsed date within the current week
   * @param locale the locale for the week definition
   * @return the resulting time in milliseconds
   */
  private static long toClientDate( @Nonnull Date parsed, boolean withWeekday, @Nonnull Locale locale )
  {
    Calendar parsedCal = Calendar.getInstance( ClientTimezone.getTimeZone(), locale );
    parsedCal.setTime( parsed );
    Calendar cal = Calendar.getInstance( ClientTimezone.getTimeZone(), locale );
    if( withWeekday )
    {
      cal.set( Calendar.DAY_OF_WEEK, parsedCal.get( Calendar.DAY_OF_WEEK ) );
    }
    cal.set( Calendar.HOUR_OF_DAY, parsedCal.get( Calendar.HOUR_OF_DAY ) );
    cal.set( Calendar.MINUTE, parsedCal.get( Calendar.MINUTE ) );
    cal.set( Calendar.SECOND, parsedCal.get( Calendar.SECOND ) );
    cal.set( Calendar.MILLISECOND, 0 );
    return cal.getTimeInMillis();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Long getPlainValue( @Nonnull TicketVO ticket )
  {
    Object value = ticket.getFieldOrAttributeValue( fieldInstance );
    if( value == null )
    {
      return null;
    }
    else
    {
      // Throws ClassCastException if the field holds anything other than a Long.
      return (Long)value;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    // Groups into date ranges by the field key, not by the formatted display value.
    return new ByDateRangeSortGroupInformation( fieldInstance.getKey() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    return fieldInstance.getLabel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable FieldSettingsType getDisplayType()
  {
    return FieldSettingsType.TYPE_DATE_TIME;
  }

}
