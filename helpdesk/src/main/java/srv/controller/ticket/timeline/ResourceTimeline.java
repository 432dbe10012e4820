package srv.controller.ticket.timeline;

import java.util.ArrayList;

/**
 * RessourceObjekt das die Verfügbarkeit eines Benutzers modelliert. Es kann
 * berechnet werden um wann der Benutzer durch einen Arbeitsschritt mit der
 * Bearbeitung der Anfrage fertig sein wird.
 *
 * @see TimelineDataHandler
 */
public class ResourceTimeline
{
    /** Maximale Dauer in Stunden, die bei der Rückwärtsberechnung betrachtet wird */
    public final static Double MAX_TIME_RANGE = new Double(1000);

    /**
     * These are indices into a timeline entry. BEGIN and END are epoch millis, and DURATION is END
     * minus BEGIN in millis.
     */
    public final static int BEGIN = 0;

    public final static int END = 1;

    public final static int DURATION = 2;

    /** enthält das Benutzerprofil für eine bestimmte Woche */
    private long[][] weeklyWorkingHours;

    /** Aktueller Verlauf der Arbeitszeit */
    private ArrayList<long[]> timeline;

    /**
     * @param weeklyWorkingHours
     *            Wochenplan der Arbeitszeiten
     * @param timeline
     *            Verlauf der aktuellen Arbeitszeit
     */
    public ResourceTimeline( long[][] weeklyWorkingHours, ArrayList<long[]> timeline )
    {
        this.weeklyWorkingHours = weeklyWorkingHours;
        this.timeline = timeline;
    }

    /**
     * überprüft ob ressource gerade erreichbar
     */
    public boolean isResourceAccessibleNow()
    {
        return isResourceAccessibleNow( System.currentTimeMillis() );
    }

    /**
     * checks whether the resource is available at a specific time
     *
     * @param time the point of time in queston
     * @return true if available
     */
    public boolean isResourceAccessibleNow( long time )
    {
        // Entries must be sorted ascending and must not overlap. The first entry that ends after
        // time decides the result.
        for( int i = 0; i < timeline.size(); i++ )
        {
            if( timeline.get( i )[BEGIN] <= time && timeline.get( i )[END] > time )
            {
                return true;
            }
            // Here time lies in a gap before this entry, and every later entry starts even later.
            if( timeline.get( i )[END] > time )
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Gibt das zugrundeliegende Wochenarbeitszeitprofil zurück
     */
    protected long[][] getBaseWorkingHours()
    {
        return weeklyWorkingHours;
    }

    /**
     * Rechnet aus wann eine Aufgabe mit einer bestimmten Dauer fertig ist.
     *
     * @param start
     *            Zeitpunkt zu welchem die Arbeit beginnen kann (optimalerweise
     *            JETZT)
     * @param hoursToWork
     *            Dauer der Aufgabe in Stunden
     * @return Zeitpunkt zu welchen die Aufgabe beendet ist
     */
    public long calculatePeriodUp( long start, double hoursToWork )
    {
        // Returns -1 for a non-positive duration, an empty timeline or a start outside the covered
        // range. A start exactly at the first BEGIN or last END is accepted.
        if( hoursToWork <= 0 || timeline.size() == 0 || start < getLimitValue( false ) || start > getLimitValue( true ) )
        {
            return -1;
        }
        // Hours are converted to millis with truncation: 1.5 h gives 5,400,000 ms.
        long period = (long)( hoursToWork * 3600000 );
        long position = start;
        for( int i = 0; i < timeline.size(); i++ )
        {
            long[] dayValues = timeline.get( i );
            if( start < dayValues[END] )
            {
                if( position < dayValues[BEGIN] )
                {
                    position = dayValues[BEGIN];
                }
                // The comparison is strict. If the task ends exactly at END it moves on, and the
                // result is the next entry's BEGIN. For an entry from 8:00 to 17:00 and a start at
                // 10:00, 3 hours gives 13:00, but 7 hours gives the next working day's begin.
                if( position + period < dayValues[END] )
                {
                    return position + period;
                }
                // Only the first entry reached can be partly used. Every later entry starts at its
                // BEGIN, so it uses up its full DURATION.
                if( position > dayValues[BEGIN] )
                {
                    period -= dayValues[END] - position;
                }
                else
                {
                    period -= dayValues[DURATION];
                }
            }
        }
        // Work that goes past the covered range is clamped to the last END; -1 is not returned
        // here.
        return getLimitValue( true );

    }

    /**
     * greift auf den höchsten bzw. niedrigsten gespeicherten Wert des Zeitverlaufs zu
     *
     * @param wantMax falls true wird der Höchstwert abgefragt ansonsten der Minimumwert
     * @return der Grenzwert des Zeitverlaufs oder -1 falls der Zeitverlauf leer ist
     */
    protected long getLimitValue( boolean wantMax )
    {
        if( timeline.size() > 0 )
        {
            if( wantMax )
            {
                return timeline.get( timeline.size() - 1 )[END];
            }
            else
            {
                return timeline.get( 0 )[BEGIN];
            }
        }
        return -1;
    }

    /**
     * Rechnet aus wann eine Aufgabe mit einer bestimmten Dauer angefangen wer
     * muss wenn die Aufgabe zu einem bestimmten Zeitpunkt beendet sein soll.
     *
     * @param end
     *            Zeitpunkt an dem die Aufgabe fertig sein soll.
     * @param hoursWorkInFuture
     *            Dauer der Aufgabe in Stunden
     * @return Zeitpunkt an dem man anfangen muss um dann genau fertig zu sein
     */
    public long calculatePeriodDown( long end, double hoursWorkInFuture )
    {
        // The duration is capped at 1000 hours. The Double is unboxed for the comparison.
        if( hoursWorkInFuture > MAX_TIME_RANGE ){
            hoursWorkInFuture = MAX_TIME_RANGE;
        }
        if( hoursWorkInFuture <= 0 || timeline.size() == 0 || end < getLimitValue( false ) )
        {
            return -1;
        }
        // An end after the covered range returns the last END itself, not a start time.
        if( end > getLimitValue( true ) )
        {
            return getLimitValue( true );
        }
        long period = (long)( hoursWorkInFuture * 3600000 );
        long position = end;
        for( int i = timeline.size() - 1; i >= 0; i-- )
        {
            long[] dayValues = timeline.get( i );
            if( end > dayValues[BEGIN] )
            {
                if( position > dayValues[END] )
                {
                    position = dayValues[END];
                }
                // This mirrors calculatePeriodUp. The comparison is strict, so a start landing
                // exactly on BEGIN carries over into the previous entry.
                if( position - period > dayValues[BEGIN] )
                {
                    return position - period;
                }
                if( position < dayValues[END] )
                {
                    period -= position - dayValues[BEGIN];
                }
                else
                {
                    period -= dayValues[DURATION];
                }
            }
        }
        // Work that reaches back past the covered range is clamped to the first BEGIN.
        return getLimitValue( false );
    }
    
}
