/*
 * Turns a stored calendar attachment into a CalendarDateContent with organizer, attendees,
 * summary, description and event times in epoch milliseconds. parse reads the text into a tree of
 * Content nodes, one per BEGIN/END block, has the tree split its lines into properties, then picks
 * a path by the PRODID value. Exchange exports go through handleCalendarFile, which converts times
 * to UTC with the STANDARD and DAYLIGHT rules in the file; all others go through handleIcsFile,
 * which uses Java's time zone database.
 */
package com.inet.helpdesk.plugins.attachments.server.calendar;

import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.shared.CalendarDateContent;
import com.inet.persistence.PersistenceEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Parser for calendar entries.
 */
public class CalendarParser
{

    /**
     * Fill the data structure with values for given calendar file.
     * 
     * @param file the persitent data
     * @return a filled CalendarDateContent or null
     */
    public static CalendarDateContent parse( PersistenceEntry file )
    {
        InputStream is = file.getInputStream();
        InputStreamReader isr = null;
        try
        {
            isr = new InputStreamReader( is, "UTF8" );
            BufferedReader bfReader = new BufferedReader( isr );
            String line;

            // main is the outermost block and stays fixed once set; current is the innermost open
            // block and becomes null again when main's END arrives, after which lines are only
            // logged.
            Content main = null;
            Content current = null;

            while( ( line = bfReader.readLine() ) != null )
            {
                if( main != null && current == null )
                {
                    AttachmentsServerPlugin.LOGGER.error( "Unreferenced line  -" + line + "-" );
                    continue;
                }
                if( line.startsWith( "BEGIN:" ) )
                {
                    // The name after the six-character "BEGIN:" prefix, such as VEVENT, names a
                    // new child of the block that is open.
                    current = new Content( line.substring( 6 ), current );
                    if( main == null )
                    {
                        main = current;
                    }
                }
                else if( line.startsWith( "END:" ) )
                {
                    String name = line.substring( 4 );
                    // Only an END matching the innermost open block closes it; on a mismatch the
                    // block stays open and later lines keep going into it.
                    if( name.equals( current.getName() ) )
                    {
                        current = current.getParent();
                    }
                    else
                    {
                        AttachmentsServerPlugin.LOGGER.error( "Unreferenced end  " + line );
                    }
                }
                else
                {
                    // Lines are kept raw here and split into properties by refactor once the whole
                    // file is read.
                    current.appendLine( line );
                }
            }

            // now we have all data
            main.refactor();

            // first check for the type
            String[] typeId = main.get( "VCALENDAR", "PRODID" );
            // A missing key on an existing node gives two empty strings, so this throws only when
            // there is no VCALENDAR block; an empty PRODID passes and leads to the ics path.
            if( typeId == null || typeId.length != 2 )
            {
                throw new IllegalArgumentException( "No format information!" );
            }
            boolean isMsCalendarFormat = typeId[1].startsWith( "Microsoft Exchange Server" );

            if( isMsCalendarFormat )
            {
                return handleCalendarFile( main );
            }
            return handleIcsFile( main );
        }
        catch( IOException ex )
        {
            // An IOException is logged and null returned; IllegalArgumentException and other
            // runtime errors reach the caller after the finally block.
            AttachmentsServerPlugin.LOGGER.error( ex );
        }
        finally
        {
            try
            {
                isr.close();
            }
            catch( Throwable e )
            {
                // ignore
            }
        }
        // Reached only after an IOException. Closing the reader also closes the stream, but if
        // building the reader failed, isr is null, its close throws and is swallowed, and this
        // call closes the stream.
        try
        {
            is.close();
        }
        catch( Throwable e )
        {
            // ignore
        }
        return null;
    }

    /**
     * Each lookup here is indexed directly, so a missing VTIMEZONE, STANDARD or DAYLIGHT block
     * throws NullPointerException, while a missing key in an existing block gives an empty string.
     * The first STANDARD and DAYLIGHT blocks found are used.
     */
    private static CalendarDateContent handleCalendarFile( Content main )
    {
        String definitionTimezone = main.get( "VTIMEZONE", "TZID" )[1];

        String[] standard = new String[4];
        standard[0] = main.get( "STANDARD", "TZOFFSETFROM" )[1];
        standard[1] = main.get( "STANDARD", "TZOFFSETTO" )[1];
        standard[2] = main.get( "STANDARD", "DTSTART" )[1];
        standard[3] = main.get( "STANDARD", "RRULE" )[1];

        String[] daylight = new String[4];
        daylight[0] = main.get( "DAYLIGHT", "TZOFFSETFROM" )[1];
        daylight[1] = main.get( "DAYLIGHT", "TZOFFSETTO" )[1];
        daylight[2] = main.get( "DAYLIGHT", "DTSTART" )[1];
        daylight[3] = main.get( "DAYLIGHT", "RRULE" )[1];

        TimeDescription eventStart = getTimeDescription( main.get( "VEVENT", "DTSTART" ), definitionTimezone );
        TimeDescription eventEnd = getTimeDescription( main.get( "VEVENT", "DTEND" ), definitionTimezone );
        TimeDescription eventCreated = getTimeDescription( main.get( "VEVENT", "DTSTAMP" ), definitionTimezone );

        //
        // collect data
        //
        CalendarDateContent cdc = new CalendarDateContent();
        handleOrganizer( main.get( "VEVENT", "ORGANIZER" ), cdc );
        cdc.setAttendees( getAttendees( main ) );
        cdc.setCreationTime( normilizeToUTC( eventCreated, definitionTimezone, standard, daylight ) );
        cdc.setEventStartTime( normilizeToUTC( eventStart, definitionTimezone, standard, daylight ) );
        cdc.setEventEndTime( normilizeToUTC( eventEnd, definitionTimezone, standard, daylight ) );
        cdc.setDescription( main.get( "VEVENT", "DESCRIPTION" )[1] );
        cdc.setSummary( main.get( "VEVENT", "SUMMARY" )[1] );
        cdc.setPriority( Integer.parseInt( main.get( "VEVENT", "PRIORITY" )[1] ) );
        return cdc;
    }

    /**
     * VTIMEZONE is optional here; without it, date-only values carry a null zone, which getTimeIcs
     * replaces with the JVM default zone.
     */
    private static CalendarDateContent handleIcsFile( Content main )
    {
        String[] timezone = main.get( "VTIMEZONE", "TZID" );
        String definitionTimezone = timezone == null ? null : timezone[1];

        CalendarDateContent cdc = new CalendarDateContent();
        handleOrganizer( main.get( "VEVENT", "ORGANIZER" ), cdc );
        cdc.setAttendees( getAttendees( main ) );
        cdc.setDescription( main.get( "VEVENT", "DESCRIPTION" )[1] );
        cdc.setSummary( main.get( "VEVENT", "SUMMARY" )[1] );

        TimeDescription eventStart = getTimeDescription( main.get( "VEVENT", "DTSTART" ), definitionTimezone );
        TimeDescription eventEnd = getTimeDescription( main.get( "VEVENT", "DTEND" ), definitionTimezone );
        TimeDescription eventCreated = getTimeDescription( main.get( "VEVENT", "DTSTAMP" ), definitionTimezone );
        cdc.setCreationTime( getTimeIcs( eventCreated ) );
        cdc.setEventStartTime( getTimeIcs( eventStart ) );
        cdc.setEventEndTime( getTimeIcs( eventEnd ) );
        return cdc;
    }

    /**
     * Reads td as wall-clock time in its zone if the name exactly matches one of Java's available
     * zone ids, otherwise in the JVM default zone; Calendar then applies that zone's daylight
     * saving rules.
     */
    private static long getTimeIcs( TimeDescription td )
    {
        TimeZone tZ = null;
        String[] tzIds = TimeZone.getAvailableIDs();
        for( String tzId : tzIds )
        {
            if( tzId.equals( td.getTimeZone() ) )
            {
                tZ = TimeZone.getTimeZone( tzId );
            }
        }
        if( tZ == null )
        {
            tZ = TimeZone.getDefault();
        }
        Calendar cal = Calendar.getInstance( tZ );
        // Calendar months are zero-based, so the month from the file is reduced by one.
        cal.set( td.getYear(), td.getMonth() - 1, td.getDay(), td.getHour(), td.getMinutes(), td.getSeconds() );
        cal.set( Calendar.MILLISECOND, 0 );
        return cal.getTimeInMillis();
    }

    /**
     * Returns one {name, mail address} pair per raw line of the first VEVENT block that starts
     * with "ATTENDEE;". Only the last parameter is read: the address follows its last colon and
     * the name is its CN, or else empty. "ATTENDEE;ROLE=CHAIR;CN=Team:mailto:x" gives the segment
     * "CN=Team:mailto:x", the chunks "CN=Team", "mailto" and "x", and so the pair {"Team", "x"}.
     */
    public static String[][] getAttendees( Content main )
    {
        List<String> values = main.getValues( "VEVENT" );
        List<String[]> attendees = new ArrayList<String[]>();
        for( String value : values )
        {
            if( value.startsWith( "ATTENDEE;" ) )
            {
                String[] attendeeParts = value.split( ";" );
                String personalData = attendeeParts[ attendeeParts.length - 1 ];
                String[] chunks = personalData.split( ":" );
                String mailaddress = chunks[ chunks.length - 1 ];
                String name = normalizeCN( chunks[0], "" );
                attendees.add( new String[]{ name, mailaddress } );
            }
        }
        return attendees.toArray( new String[attendees.size()][2] );
    }

    /**
     * Strips "CN=", then one trailing and one leading double quote; a value without the CN prefix
     * yields defVal.
     */
    private static String normalizeCN( String conten, String defVal )
    {
        String retval = null;
        if( conten.startsWith( "CN=" ) )
        {
            retval = conten.substring( 3 );
            if( retval.charAt( retval.length() - 1 ) == '\"' )
            {
                retval = retval.substring( 0, retval.length() - 1 );
            }
            if( retval.charAt( 0 ) == '\"' )
            {
                retval = retval.substring( 1 );
            }
        }
        else
        {
            retval = defVal;
        }
        return retval;
    }

    /**
     * data is {first parameter, value} from Content.get. The name is the CN value, or else the raw
     * parameter with enclosing quotes removed. The seven-character "mailto:" prefix is cut in
     * lower or upper case. A missing ORGANIZER gives an empty name and address.
     */
    private static void handleOrganizer( String[] data, CalendarDateContent cdc )
    {
        String organizer = normalizeCN( data[0], data[0] );
        String mailAddress = ( data[1].startsWith( "mailto:" ) || data[1].startsWith( "MAILTO:" ) ) ? data[1].substring( 7 ) : data[1];
        if( organizer.startsWith( "\"" ) && organizer.endsWith( "\"" ) )
        {
            organizer = organizer.substring( 1, organizer.length() - 1 );
        }
        cdc.setOrganizer( organizer );
        cdc.setMailAddress( mailAddress );
    }

    /**
     * Modifies td in place and returns its fields read as UTC. Only times whose zone equals the
     * VTIMEZONE id are shifted: by the STANDARD offset, or by the DAYLIGHT offset within the
     * daylight period of the time's year. Times marked UTC or in another zone are taken unchanged.
     */
    private static long normilizeToUTC( TimeDescription td, String definitionTimezone, String[] standard,
                                        String[] daylight )
    {
        TimeZone tz = TimeZone.getTimeZone( "UTC" );
        Calendar cal = Calendar.getInstance( tz );

        if( !"UTC".equals( td.getTimeZone() ) )
        {
            if( definitionTimezone.equals( td.getTimeZone() ) )
            {
                // Equal offsets mean the zone has no daylight saving, so the recurrence rules are
                // not consulted.
                if( standard[0].equals( standard[1] ) )
                {
                    shift( td, standard[0] );
                }
                else
                {
                    TimeDescription standardBegin = getReferenceDate( standard[3], standard[2], definitionTimezone, td,
                                                                      cal );
                    TimeDescription daylightBegin = getReferenceDate( daylight[3], daylight[2], definitionTimezone, td,
                                                                      cal );

                    // If daylight starts before standard within the year, daylight is the middle
                    // span, and standard applies before its start or after the standard start.
                    // Otherwise daylight spans the new year, and standard applies only between the
                    // standard start and the daylight start.
                    if( smaller( daylightBegin, standardBegin ) )
                    {
                        if( smaller( td, daylightBegin ) || smaller( standardBegin, td ) )
                        {
                            shift( td, standard[1] );
                        }
                        else
                        {
                            shift( td, daylight[1] );
                        }
                    }
                    else
                    {
                        if( smaller( td, daylightBegin ) && smaller( standardBegin, td ) )
                        {
                            shift( td, standard[1] );
                        }
                        else
                        {
                            shift( td, daylight[1] );
                        }
                    }

                }
                td.setTimeZone( "UTC" );
            }
        }

        // After shift the day may be 0 or past the month's end; Calendar is lenient by default and
        // rolls it into the neighbouring month or year.
        cal.set( td.getYear(), td.getMonth() - 1, td.getDay(), td.getHour(), td.getMinutes(), td.getSeconds() );
        cal.set( Calendar.MILLISECOND, 0 );
        return cal.getTimeInMillis();
    }

    /**
     * Subtracts a "+HHMM" or "-HHMM" offset to reach UTC. The signed hours are negated, the
     * minutes move in the same direction, and borrows or carries then fix the minutes and hours.
     * For "+0530" at 10:00, hours is -5 and 30 minutes are subtracted, so 05:-30 becomes 04:30.
     * Only the day absorbs an hour overflow.
     */
    private static void shift( TimeDescription td, String shiftValue )
    {
        int hours = Integer.parseInt( shiftValue.substring( 0, 3 ) ) * -1;
        int minutes = Integer.parseInt( shiftValue.substring( 3 ) );

        if( hours < 0 )
        {
            td.setMinutes( td.getMinutes() - minutes );
        }
        else
        {
            td.setMinutes( td.getMinutes() + minutes );
        }
        td.setHour( td.getHour() + hours );

        if( td.getMinutes() < 0 )
        {
            td.setHour( td.getHour() - 1 );
            td.setMinutes( 60 + td.getMinutes() );
        }
        else if( td.getMinutes() > 59 )
        {
            td.setHour( td.getHour() + 1 );
            td.setMinutes( td.getMinutes() - 60 );
        }

        if( td.getHour() < 0 )
        {
            td.setDay( td.getDay() - 1 );
            td.setHour( 24 + td.getHour() );
        }
        else if( td.getHour() > 23 )
        {
            td.setDay( td.getDay() + 1 );
            td.setHour( td.getHour() - 24 );
        }
    }

    /**
     * True only when compare is strictly earlier by month, day, hour, minute and second; equal
     * times give false. The year is ignored because reference dates are built in the year of the
     * time they are compared with.
     */
    private static boolean smaller( TimeDescription compare, TimeDescription than )
    {
        if( compare.getMonth() != than.getMonth() )
        {
            return compare.getMonth() < than.getMonth();
        }
        if( compare.getDay() != than.getDay() )
        {
            return compare.getDay() < than.getDay();
        }
        if( compare.getHour() != than.getHour() )
        {
            return compare.getHour() < than.getHour();
        }
        if( compare.getMinutes() != than.getMinutes() )
        {
            return compare.getMinutes() < than.getMinutes();
        }
        if( compare.getSeconds() != than.getSeconds() )
        {
            return compare.getSeconds() < than.getSeconds();
        }
        return false;
    }

    /**
     * Builds one transition time in td's year. The rule's third part must be BYDAY, a count
     * followed by a two-letter day code, and its fourth part BYMONTH; the day found is always a
     * Sunday. The shared cal serves as scratch and is overwritten later by normilizeToUTC.
     */
    private static TimeDescription getReferenceDate( String rule, String start, String definitionTimezone,
                                                     TimeDescription td, Calendar cal )
    {
        TimeDescription ref = new TimeDescription( definitionTimezone );
        ref.setYear( td.getYear() );
        String[] ruleParts = rule.split( ";" );
        String monthPart = ruleParts[3].split( "=" )[1];
        ref.setMonth( Integer.parseInt( monthPart ) );

        String dayPart = ruleParts[2].split( "=" )[1];
        int count = Integer.parseInt( dayPart.substring( 0, dayPart.length() - 2 ) );

        dayPart.substring( dayPart.length() - 2 );

        cal.set( Calendar.YEAR, td.getYear() );
        cal.set( Calendar.MONTH, ref.getMonth() - 1 );
        cal.set( Calendar.HOUR_OF_DAY, 12 );

        // A negative count means the last Sunday: from the month's last day, step back DAY_OF_WEEK
        // minus one days, Sunday being 1.
        if( count < 0 )
        {
            cal.set( Calendar.DAY_OF_MONTH, getLastDay( ref ) );
            int div = ( cal.get( Calendar.DAY_OF_WEEK ) - 1 );
            if( div != 0 )
            {
                cal.add( Calendar.DAY_OF_MONTH, -div );
            }
        }
        else
        {
            // A positive count n means the n-th Sunday. From the 1st, advance 8 minus DAY_OF_WEEK
            // days unless it is already a Sunday (div 7), then add n-1 weeks. A Wednesday 1st (4)
            // gives div 4 and Sunday the 5th, so count 2 gives the 12th.
            cal.set( Calendar.DAY_OF_MONTH, 1 );
            int div = 8 - cal.get( Calendar.DAY_OF_WEEK );
            if( div != 7 )
            {
                cal.add( Calendar.DAY_OF_MONTH, div );
            }

            cal.add( Calendar.DAY_OF_MONTH, ( count - 1 ) * 7 );
        }
        ref.setDay( cal.get( Calendar.DAY_OF_MONTH ) );

        // Positions 9 to 15 skip "yyyyMMdd" and the 'T' of the rule's DTSTART to read HHmmss.
        ref.setHour( Integer.parseInt( start.substring( 9, 11 ) ) );
        ref.setMinutes( Integer.parseInt( start.substring( 11, 13 ) ) );
        ref.setSeconds( Integer.parseInt( start.substring( 13, 15 ) ) );
        return ref;
    }

    /**
     * February has 29 days in every year divisible by four.
     */
    private static int getLastDay( TimeDescription ref )
    {
        switch( ref.getMonth() )
        {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 2:
                if( ( ref.getYear() % 4 ) == 0 )
                {
                    return 29;
                }
                return 28;
            default:
                return 30;
        }
    }

    /**
     * An empty parameter means UTC, "TZID=" names the zone, "VALUE=DATE" takes the VTIMEZONE id,
     * and any other parameter is used as the zone name. The value must start with "yyyyMMdd";
     * HHmmss is read from positions 9 to 15 only when a 'T' is present, and a trailing "Z" is not
     * read.
     */
    private static TimeDescription getTimeDescription( String[] baseValue, String vTimezone )
    {
        String timeZone;
        // null means no VEVENT block exists; a missing property gives two empty strings, which
        // pass here and then throw in substring.
        if( baseValue == null || baseValue[0] == null )
        {
            throw new IllegalArgumentException( "No definition available!" );
        }
        String zoneDef = baseValue[0];
        if( zoneDef.length() == 0 )
        {
            timeZone = "UTC";
        }
        else if( zoneDef.startsWith( "TZID=" ) )
        {
            timeZone = zoneDef.substring( 5 );
        }
        else if( zoneDef.equals( "VALUE=DATE" ) )
        {
            timeZone = vTimezone;
        }
        else
        {
            timeZone = zoneDef;
        }
        TimeDescription td = new TimeDescription( timeZone );
        String dateV = baseValue[1];
        td.setYear( Integer.parseInt( dateV.substring( 0, 4 ) ) );
        td.setMonth( Integer.parseInt( dateV.substring( 4, 6 ) ) );
        td.setDay( Integer.parseInt( dateV.substring( 6, 8 ) ) );
        if( dateV.indexOf( 'T' ) > -1 )
        {
            td.setHour( Integer.parseInt( dateV.substring( 9, 11 ) ) );
            td.setMinutes( Integer.parseInt( dateV.substring( 11, 13 ) ) );
            td.setSeconds( Integer.parseInt( dateV.substring( 13, 15 ) ) );
        }
        return td;
    }
}
