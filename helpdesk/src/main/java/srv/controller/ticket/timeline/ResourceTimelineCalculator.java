package srv.controller.ticket.timeline;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import srv.ServerUtilities;
import srv.controller.OpenOrderController;

/**
 * HelperClass für den TimelineCalculator um mit Locations- und Einlese Informationen umzugehen.
 *
 * @see TimelineDataHandler
 */
public class ResourceTimelineCalculator
{
    protected final static String VALID_RESOURCE_DATA_QUERY = "SELECT * FROM tblRessourcen WHERE geloescht = 0";

    /** Millisekunden pro Stunden normalerweise 3600*1000 */
    protected final static long MILLIS_PER_HOUR = 3600*1000;

    /**
     * Default Wochenprofil, falls die Ressource nicht richtig gepflegt wurde
     * (Montag-Freitag jeweils 9 Stunden ab acht Uhr, am Wochenende frei).
     */
    final static long DEFAULT_HOURS_PER_WORKINGDAY = 9;

    /** Default Startuhrzeit falls Ressource nicht richtig gepflegt wurde */
    final static long DEFAULT_START_HOUR = 8;

    /** Millisekunden pro Tag das sind normalerweise 24*3600*1000 */
    public final static long MILLIS_PER_DAY = 24*3600*1000;

    /**
     * Liesst das Wochenarbeitszeitprofil aller Ressourcen ein. Füllt ein
     * Zwischenobjekt mit dem den Informationen und gibt es an eine Methode um
     * den Zeitverlauf einzulesen.
     *
     * @param directConnection Datenbankverbindung zum Auslesen der Ressourcen
     * @param cache Ziel für die berechneten Zeitverläufe
     */
    public static void calculateResourceTimeline( Connection directConnection, OpenOrderController cache )
    {
        Calendar cal = Calendar.getInstance();
        ArrayList<long[]> frei = readFeiertage();
        Statement st = null;
        ResultSet rs = null;
        ArrayList<ResourceTimeline> store = new ArrayList<ResourceTimeline>();
        try
        {
            st = directConnection.createStatement();

            // benötigt für die Checkmethode in "produceTimeLine"
            double max = TimelineDataHandler.getMaximumTimelineRange();

            // Standardzeit als Default wird generiert, entspricht mo-fr 8-17;
            long[][] defaultZeiten = createDefault( cal );
            // The default timeline must be store element 0, because resources without a usable
            // profile are given store.get(0).
            ResourceTimeline rtl = new ResourceTimeline( defaultZeiten, produceTimeLine( frei, defaultZeiten, cal, max ) );
            store.add( rtl );

            // Default der nötig wird falls mit der Ressource etwas nicht stimmt (keine Arbeitszeit oder
            // Ungültigkeit); Default wird unter ID 0 aufgerufen
            cache.setResourceTimeline( rtl, 0 );
            rs = st.executeQuery( VALID_RESOURCE_DATA_QUERY );
            while( rs.next() )
            {
                // Auslesen der Zeiten aus der Datenbank
                long[][] woche = new long[7][2];
                // Columns ZEIT<w>0 and ZEIT<w>1 hold the start and end for weekday w. Index 0 is
                // Sunday, matching DAY_OF_WEEK - 1 in produceTimeLine.
                for( int w = 0; w < 7; w++ )
                {
                    Timestamp ts0 = rs.getTimestamp( "ZEIT" + w + "0" );
                    Timestamp ts1 = rs.getTimestamp( "ZEIT" + w + "1" );
                    woche[w][0] = ts0 != null ? ts0.getTime() : 0;
                    woche[w][1] = ts1 != null ? ts1.getTime() : 0;
                    // Equal start and end, including both null, means no working time that day.
                    if( woche[w][1] == woche[w][0] )
                    {
                        woche[w][1] = woche[w][0] = 0;
                    }
                    // Times are cut to whole minutes, so 08:00:30 becomes 08:00:00. Profiles that
                    // differ only in seconds then compare equal and share a timeline.
                    woche[w][0] = woche[w][0] - ( woche[w][0] % 60000 );
                    woche[w][1] = woche[w][1] - ( woche[w][1] % 60000 );
                }
                long[][] result = transform( woche );
                if( result != null )
                {
                    // Resources with an identical profile share one ResourceTimeline instance, so
                    // each timeline is built only once.
                    rtl = findTimelineInStore( result, store );
                    if( rtl == null )
                    {
                        rtl = new ResourceTimeline( result, produceTimeLine( frei, result, cal, max ) );
                        store.add( rtl );
                    }
                    cache.setResourceTimeline( rtl, rs.getInt( "ResID" ) );
                }
                else
                {
                    cache.setResourceTimeline( store.get( 0 ), rs.getInt( "ResID" ) );
                }
            }
        }
        catch( SQLException sqlex )
        {
            // Resources registered before the failure keep their timelines.
            ServerUtilities.systemOut( "Kalender", sqlex, "Fehler beim einlesen der Arbeitszeiten!" );
        }
        finally
        {
            // alle resourcen und das statement und result schließen
            try
            {
                rs.close();
            }
            catch( Throwable ignore )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable ignore )
            {
            }
        }
    }

    /**
     * compares a working week profile with the profiles of already created ResourceTimelines to avoid duplicated ResourceTimelines
     *
     * @param workingHours the working week profile in question
     * @param store an ArrayList of already created ResourceTimelines
     * @return possible duplicated object inside the ArrayList, NULL if no duplicated Object was found
     */
    private static ResourceTimeline findTimelineInStore( long[][] workingHours, ArrayList<ResourceTimeline> store )
    {
        for( ResourceTimeline rtl : store )
        {
            if( workingHoursEqual( workingHours, rtl.getBaseWorkingHours() ) )
            {
                return rtl;
            }
        }
        return null;
    }

    /**
     * Die Methode generiert den eigentlichen Zeitverlauf einer Ressource und stopft alle Zeitspannen in
     * eine Liste.
     *
     * @param frei Array mit allen Freien Zeitfenstern im Jahr
     * @param wochenZeiten Das Wochenarbeitszeitprofil
     * @param cal Calendar des Servers (wird verwendet wegen der Umrechnung von Zeitzonen)
     * @param max Maximal benötigte größe des Zeigers
     * @return Liste mit Zeitspannen der Arbeitsstunden der Ressource
     */
    protected static ArrayList<long[]> produceTimeLine( ArrayList<long[]> frei, long[][] wochenZeiten, Calendar cal, double max )
    {
        // Zeitzonenoffset wird gebraucht um Arbeitszeiten aus UTC umzurechnen
        long zoneOffset = cal.get( Calendar.ZONE_OFFSET );
        int[][] uhrzeiten = new int[7][2];
        for( int i = 0; i < 7; i++ )
        {
            if( wochenZeiten[i][1] > 0 )
            {
                // The profile value is a UTC instant. Only ZONE_OFFSET is added, not DST_OFFSET.
                // Default example at UTC+1: 25,200,000 + 3,600,000 = 28,800,000, which is hour 8,
                // minute 0.
                long sometime = wochenZeiten[i][0] + zoneOffset;
                uhrzeiten[i][0] = (int)( sometime / MILLIS_PER_HOUR );
                uhrzeiten[i][1] = (int)( sometime % MILLIS_PER_HOUR ) / 60000;
            }
            else
            {
                uhrzeiten[i][1] = uhrzeiten[i][0] = 0;
            }
        }
        // Calendar für weitere Berechnungen aufbereiten;
        long spanne = (long)( max + 9 ) * 3600000;  // Max + 9 Stunden;
        long abdeckung = spanne * 2;  // bis hierhin wird vorausgerechnet;
        cal.setTimeInMillis( System.currentTimeMillis() );
        // Noon keeps the one-day steps on the intended calendar date even across a daylight saving
        // shift of one hour.
        cal.set( Calendar.HOUR_OF_DAY, 12 );
        long time = cal.getTimeInMillis();
        // Steps back day by day from yesterday until the past working time adds up to spanne. This
        // lets calculatePeriodDown reach back about max+9 working hours. It ends only if some
        // weekday has a positive duration, which transform and createDefault ensure.
        while( spanne > 0 )
        {
            time -= MILLIS_PER_DAY;
            cal.setTimeInMillis( time );
            int arraypos = cal.get( Calendar.DAY_OF_WEEK ) - 1;
            if( wochenZeiten[arraypos][1] > 0 && !istFeiertag( frei, time ) )
            {
                spanne -= wochenZeiten[arraypos][1];
            }
        }
        ArrayList<long[]> timeline = new ArrayList<long[]>();
        // Starts at the earliest day found and adds entries until their durations total at least
        // abdeckung minus the remainder. That covers the past span and about the same again ahead.
        while( spanne < abdeckung )
        {
            cal.setTimeInMillis( time );
            int arraypos = cal.get( Calendar.DAY_OF_WEEK ) - 1;
            if( wochenZeiten[arraypos][1] > 0 && !istFeiertag( frei, time ) )
            {
                spanne += wochenZeiten[arraypos][1];
                cal.set( Calendar.HOUR_OF_DAY, uhrzeiten[arraypos][0] );
                cal.set( Calendar.MINUTE, uhrzeiten[arraypos][1] );
                long[] arbeitsTag = new long[3];
                arbeitsTag[ResourceTimeline.BEGIN] = cal.getTimeInMillis();
                arbeitsTag[ResourceTimeline.END] = arbeitsTag[ResourceTimeline.BEGIN] + wochenZeiten[arraypos][1];
                arbeitsTag[ResourceTimeline.DURATION] = wochenZeiten[arraypos][1];
                timeline.add( arbeitsTag );
            }
            time += MILLIS_PER_DAY;
        }
        return timeline;
    }

    /** Hilfsmethode die testet ob der Tag einen Feiertag ist */
    private static boolean istFeiertag( ArrayList<long[]> frei, long zeitpunkt )
    {
        for( int i = 0; i < frei.size(); i++ )
        {
            long[] spanne = frei.get( i );
            // The bounds are strict. The instants tested are noon, far from range bounds near
            // midnight.
            if( zeitpunkt > spanne[0] && zeitpunkt < spanne[1] )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Umformatierung von Start-/Endzeit je Wochentag zu Startzeit/Dauer incl. Filter; liefert null
     * falls die Wochensumme höchstens eine Stunde beträgt
     */
    private static long[][] transform( long[][] zeiten )
    {
        long summe = 0;
        long[][] woche = new long[7][2];
        for( int i = 0; i < 7; i++ )
        {
            woche[i][1] = woche[i][0] = 0;
            if( zeiten[i][0] != 0 )
            {
                // An end that is not after the start leaves a duration of 0, which is a day off.
                // The result holds start and duration.
                if( zeiten[i][0] < zeiten[i][1] )
                {
                    woche[i][0] = zeiten[i][0];
                    woche[i][1] = zeiten[i][1] - zeiten[i][0];
                }
                summe += woche[i][1];
            }
        }
        // The weekly total must be strictly more than one hour. A profile of Monday 8:00 to 9:00
        // only gives exactly 3,600,000, so null is returned and the default is used.
        if( summe > MILLIS_PER_HOUR )
        {
            return woche;
        }
        return null;
    }

    /** Hilfsmethode zum erstellen des Default Arraysm keine Arbeitszeit am Wochenende */
    protected static long[][] createDefault( Calendar cal )
    {
        long zoneOffset = cal.get( Calendar.ZONE_OFFSET );
        long[][] woche = new long[7][2];
        // Index 0 is Sunday and 6 is Saturday.
        woche[6][1] = woche[6][0] = woche[0][1] = woche[0][0] = 0;
        // Stored as 8 h minus the zone offset, so that produceTimeLine's added offset yields 8:00
        // local.
        woche[1][0] = woche[2][0] = woche[3][0] = woche[4][0] = woche[5][0] = DEFAULT_START_HOUR * MILLIS_PER_HOUR - zoneOffset;
        woche[1][1] = woche[2][1] = woche[3][1] = woche[4][1] = woche[5][1]
                = DEFAULT_HOURS_PER_WORKINGDAY * MILLIS_PER_HOUR;
        return woche;
    }

    /**
     * Liest aus der Datei Feiertage.txt im Datenverzeichnis der Anwendung alle
     * Feiertage ein. Wenn Fehler auftreten in dieser Methode so wird einfach kein
     * Feiertag angenommen. Der Calendar der zu verwenden wäre ist der Standard
     * Serverkalender.
     *
     * @return Liste der freien Zeitspannen jeweils mit Beginn und Ende.
     */
    static ArrayList<long[]> readFeiertage()
    {
        Calendar calendar = Calendar.getInstance();
        ArrayList<long[]> ferien = new ArrayList<long[]>();
        try
        {
            // A missing file yields an empty list, meaning no holidays.
            File targ = new File( AppDataLocation.getBaseLocationPath().toFile(), "Feiertage.txt" );
            if( targ.exists() )
            {
                FileInputStream in = new FileInputStream( targ );
                byte[] buf = new byte[in.available()];
                in.read( buf );
                in.close();
                for( int i = 0; i < buf.length; i++ )
                { // Filtere Kommentare
                    // '#' at the file start or right after LF blanks the rest of that line.
                    if( buf[i] == '#' && ( i == 0 || buf[i - 1] == 10 ) )
                    {
                        for( int n = i; n < buf.length && buf[n] != 10; n++ )
                        {
                            buf[n] = ' ';
                        }
                    }
                }
                // Erlaubt sind nur die Ascii Zeichen 45 bis 57: numerische
                // Zeichen, der Strich, der Punkt und der Schrägstrich
                for( int i = 0; i < buf.length; i++ )
                { // Filtere Buchstaben
                    // Only bytes 45 to 57 are kept. Bytes are signed, so non-ASCII bytes are
                    // blanked too.
                    if( buf[i] > 57 || buf[i] < 45 )
                    {
                        buf[i] = ' ';
                    }
                }
                Date zeitRaumPuffer = null;
                for( int i = 0; i < buf.length; i++ )
                {
                    // A token starts at a digit preceded by a byte below '.', that is a space or
                    // '-'. It ends at the next such byte.
                    if( buf[i] > 47 && ( i == 0 || buf[i - 1] < 46 ) )
                    { // Das ist
                        // die
                        // numerische
                        // Grenze 0 und
                        // Punkt
                        int end = buf.length;
                        for( int n = i + 1; n < buf.length; n++ )
                        {
                            if( buf[n] < 46 )
                            {
                                end = n;
                                break;
                            }
                        }
                        // A token is a range start when '-' and a digit follow directly and more
                        // than five bytes remain, as in 24.12.2024-26.12.2024.
                        boolean zeitraum = end < buf.length - 5 && buf[end] == '-' && buf[end + 1] > 47;
                        if( testValid( calendar, buf, i, end, zeitraum ) ) // selbe
                        // Grenze
                        {
                            if( zeitraum )
                            { // puffer fuer den Start des Zeitraumes
                                // The range start is held until the next valid single date, which
                                // becomes the inclusive end: END is that date plus one day.
                                zeitRaumPuffer = calendar.getTime();
                            }
                            else
                            {
                                long[] von_bis = new long[2];
                                if( zeitRaumPuffer != null )
                                { // puffer erstmal blocken
                                    von_bis[ResourceTimeline.BEGIN] = zeitRaumPuffer
                                            .getTime();
                                    von_bis[ResourceTimeline.END] = calendar.getTimeInMillis() + MILLIS_PER_DAY;
                                    // Ranges whose end is not after their start are dropped.
                                    if( von_bis[ResourceTimeline.BEGIN] < von_bis[ResourceTimeline.END] )
                                    {
                                        ferien.add( von_bis );
                                    }
                                    zeitRaumPuffer = null; // puffer wieder
                                    // freigeben
                                }
                                else
                                {
                                    von_bis[ResourceTimeline.BEGIN] = calendar.getTimeInMillis();
                                    von_bis[ResourceTimeline.END] = von_bis[ResourceTimeline.BEGIN] + MILLIS_PER_DAY;
                                    ferien.add( von_bis );
                                }
                            }
                        }
                        else
                        {
                            // An invalid token discards any pending range start.
                            zeitRaumPuffer = null; // puffer wieder freigeben
                        }
                    }
                }
            }
        }
        catch( FileNotFoundException e )
        {
            HDLogger.error( e );
        }
        catch( IOException e )
        {
            HDLogger.error( e );
        }
        return ferien;
    }

    private static boolean testValid( Calendar calendar, byte[] buf, int firstSign, int afterLastSign, boolean zeitraumTest )
    {
        // Resetting to now gives the year check its reference. On success the calendar holds the
        // parsed date at 00:00.
        calendar.setTimeInMillis( System.currentTimeMillis() ); // Defaultdatum
        int firstSep = -1, secondSep = -1;
        // The shortest date has 6 bytes, such as 1.1.24.
        if( firstSign + 6 > afterLastSign ) // Ein Datum besteht aus mindestens 6
        // Zeichen.
        {
            return false;
        }
        for( int i = firstSign + 1; i < afterLastSign; i++ )
        { // Alle
            // Ascii
            // Zeichen
            // unter
            // 48
            // sind
            // Trennzeichen
            if( buf[i] < 48 )
            {
                if( firstSep == -1 )
                {
                    firstSep = i;
                }
                else if( secondSep == -1 )
                {
                    secondSep = i;
                }
                else
                {
                    return false;
                }
            }
        }
        // A date needs exactly two separators, both the same kind and not adjacent.
        if( firstSep == -1 || secondSep == -1 || buf[firstSep] != buf[secondSep] || secondSep == firstSep + 1 )
        {
            return false;
        }
        if( firstSep > firstSign + 2 || secondSep > firstSep + 3 )
        { // Pro Teil
            // des
            // Datums
            // höchstens 2 Zahlen
            return false;
        }
        if( afterLastSign - secondSep != 3 && afterLastSign - secondSep != 5 )
        { // Jahr
            // besteht
            // aus
            // 2
            // oder
            // 4
            // Zahlen
            return false;
        }
        int tag, monat;
        // '.' means day.month.year; '/' means month/day/year.
        if( buf[firstSep] == '.' )
        {
            tag = getZahl( buf, firstSign, firstSep );
            monat = getZahl( buf, firstSep + 1, secondSep );
        }
        else
        {
            monat = getZahl( buf, firstSign, firstSep );
            tag = getZahl( buf, firstSep + 1, secondSep );
        }
        int jahr = getZahl( buf, secondSep + 1, afterLastSign );
        // Two-digit years are moved into the 2000s: 24 becomes 2024.
        if( jahr < 1000 )
        {
            jahr += 2000;
        }
        if( tag > 31 || monat > 12 )
        {
            return false;
        }
        if( !zeitraumTest )
        { // Wird nicht für Zeiträume gemacht sonst ergibt sich sowas wie
            // 31.12-1.8 ist ungültig
            if( calendar.get( Calendar.YEAR ) - 1 > jahr )
            {
                return false;
            }
            if( calendar.get( Calendar.YEAR ) - 1 == jahr && calendar.get( Calendar.MONTH ) > monat )
            {
                return false;
            }
        }
        try
        {
            calendar.set( Calendar.YEAR, jahr );
            calendar.set( Calendar.MONTH, monat - 1 );
            calendar.set( Calendar.DAY_OF_MONTH, tag );
            calendar.set( Calendar.HOUR_OF_DAY, 0 );
            calendar.set( Calendar.MINUTE, 0 );
            return true;
        }
        catch( Throwable t )
        {
            return false;
        }
    }

    /** Hilfsmethode die einen Ziffernbereich des Puffers in eine Zahl übersetzt */
    private static int getZahl( byte[] buf, int firstSign, int afterLastSign )
    {
        int retval = 0;
        for( int i = firstSign; i < afterLastSign; i++ )
        {
            // Digits start at byte 48: "12" gives 12.
            retval = retval * 10 + buf[i] - 48;
        }
        return retval;
    }
    
    /** Methode vergleicht zwei Wochenarbeitszeitprofile und liefert true bei
     * gleichheit ansonsten false */
    protected static boolean workingHoursEqual( long[][] workingWeek, long[][] workingWeekToCompare )
    {
        // Compares the start and duration of all seven days. Both arrays need 7 rows.
        for( int i = 0; i < 7; i++ )
        {
            if( workingWeek[i][0] != workingWeekToCompare[i][0] || workingWeek[i][1] != workingWeekToCompare[i][1] )
            {
                return false;
            }
        }
        return true;
    }
}
