package com.inet.helpdesk.plugins.setupwizard.migrators.settings;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Transfers the escalation and deadline values of the priorities to the global ticket warning thresholds.
 */
public class PriorityThresholdMigrator
{
    /**
     * Each pair is written only when createRange returns a range, so a pair whose values are both
     * 0 or less leaves those configuration keys unchanged.
     */
    @SuppressWarnings("resource")
    public void migrate( ThresholdValues thresholds )
    {
        final Configuration config = ConfigurationManager.getInstance().getCurrent();
        // createRange orders the two values itself, so which of the pair is larger does not depend
        // on which argument it is passed as.
        Range escalationRange = createRange( thresholds.getEscalationRed(), thresholds.getEscalationYellow() );
        if( escalationRange != null )
        {
            putEscalationThresholds( escalationRange.getLow(), escalationRange.getHigh(), config );
        }
        Range deadlineRange = createRange( thresholds.getDeadlineRed(), thresholds.getDeadlineYellow() );
        if( deadlineRange != null )
        {
            putDeadlineThresholds( deadlineRange.getLow(), deadlineRange.getHigh(), config );
        }
    }

    /**
     * @param connection the database connection
     * @return the new thresholds that can be transfered to the global values
     * @throws SQLException if reading the priorities fails
     */
    public ThresholdValues readThresholds( Connection connection ) throws SQLException
    {
        // Rows come in descending PriID order, and rows marked as deleted are skipped. The first
        // row becomes red and the second becomes yellow; any further rows are ignored.
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement
                        .executeQuery(
                                "SELECT EskaZeit, DeadLine FROM tblPrioritaeten WHERE geloescht = 0 ORDER BY PriID DESC" ))
        {
            // Zero stands for "no row". With one priority only red is set. With none, every value
            // stays 0 and migrate writes nothing.
            double escalationRed = 0, escalationYellow = 0, deadlineRed = 0, deadlineYellow = 0;
            if( resultSet.next() )
            {
                // first sorted entry is red
                escalationRed = resultSet.getDouble( 1 );
                // getDouble returns 0 for SQL NULL, so a missing time counts the same as no value.
                deadlineRed = resultSet.getDouble( 2 );
                if( resultSet.next() )
                {
                    // second sorted entry is yellow
                    escalationYellow = resultSet.getDouble( 1 );
                    deadlineYellow = resultSet.getDouble( 2 );
                }
            }
            return new ThresholdValues( escalationRed, escalationYellow, deadlineRed, deadlineYellow );
        }
    }

    /**
     * Create a range out of the red and yellow value.
     * Both values are limited to the interval from 0.25 to 1000
     * and the range is at least 0.25 wide.
     *
     * @param red value from database
     * @param yellow value from database
     * @return range or null if both are 0 or less
     */
    private Range createRange( double red, double yellow )
    {
        if( red <= 0 && yellow <= 0 )
        {
            return null;
        }
        final double minTime = 0.25;
        final double maxTime = 1000;
        // Both values are clamped to 0.25..1000. For example, red 5 and yellow 2 give yellow 2 and
        // red 5, and red 0 with yellow 3 gives 0.25 and 3.
        double newYellow = Math.min( maxTime, Math.max( minTime, Math.min( red, yellow ) ) );
        double newRed = Math.min( maxTime, Math.max( minTime, Math.max( red, yellow ) ) );
        if( newRed >= newYellow + minTime )
        {
            // range large enough
            return new Range( newYellow, newRed );
        }
        // For example, red 3 and yellow 3 become 3..3.25, while red 1000 and yellow 1000 would
        // raise red to 1000.25, so the last branch gives 999.75..1000 instead.
        double raisedRed = newYellow + minTime;
        if( raisedRed <= maxTime )
        {
            // red below max
            return new Range( newYellow, raisedRed );
        }
        // red is capped at max, so yellow moves below it
        return new Range( newRed - minTime, newRed );
    }

    private void putEscalationThresholds( double low, double high, Configuration config )
    {
        // The upper bound goes to the yellow key and the lower bound to the red key. Values are
        // stored as their decimal strings, for example "0.25".
        config.put( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD.getKey(), String.valueOf( high ) );
        config.put( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD.getKey(), String.valueOf( low ) );
    }

    private void putDeadlineThresholds( double low, double high, Configuration config )
    {
        config.put( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD.getKey(), String.valueOf( high ) );
        config.put( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD.getKey(), String.valueOf( low ) );
    }

    /**
     * Local class to handle ranges
     */
    private class Range
    {
        private double low;

        private double high;

        public Range( double low, double high )
        {
            super();
            this.low = low;
            this.high = high;
        }

        /**
         * @return the low
         */
        public double getLow()
        {
            return low;
        }

        /**
         * @return the high
         */
        public double getHigh()
        {
            return high;
        }
    }

}
