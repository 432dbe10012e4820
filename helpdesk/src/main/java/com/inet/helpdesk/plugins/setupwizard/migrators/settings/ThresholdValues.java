/*
 * Immutable holder for the four raw priority times that PriorityThresholdMigrator.readThresholds
 * reads and migrate turns into clamped yellow/red warning ranges. A value stays 0 when the
 * priority row it would come from is missing, and createRange skips a pair when both of its values
 * are 0 or less. Equality and hashing compare the exact bit patterns of all four doubles.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.settings;

/**
 * Simple data holder for priority values to transfer to the global thresholds.
 *
 */
public class ThresholdValues
{
    /**
     * Escalation time of the first non-deleted priority in descending PriID order, or 0 when there
     * is no such row.
     */
    private double escalationRed;

    /**
     * Escalation time of the second row in that order, or 0 when fewer than two rows exist.
     */
    private double escalationYellow;

    /**
     * Deadline time of the first row in descending PriID order, or 0 when there is no row.
     */
    private double deadlineRed;

    /**
     * Deadline time of the second row, or 0 when fewer than two rows exist.
     */
    private double deadlineYellow;

    public ThresholdValues( double escalationRed, double escalationYellow, double deadlineRed, double deadlineYellow )
    {
        super();
        this.escalationRed = escalationRed;
        this.escalationYellow = escalationYellow;
        this.deadlineRed = deadlineRed;
        this.deadlineYellow = deadlineYellow;
    }

    /**
     * @return the escalationRed
     */
    public double getEscalationRed()
    {
        return escalationRed;
    }

    /**
     * @return the escalationYellow
     */
    public double getEscalationYellow()
    {
        return escalationYellow;
    }

    /**
     * @return the deadlineRed
     */
    public double getDeadlineRed()
    {
        return deadlineRed;
    }

    /**
     * @return the deadlineYellow
     */
    public double getDeadlineYellow()
    {
        return deadlineYellow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        // Each double's bit pattern is folded to an int by XORing its high and low halves, then
        // mixed in with the multiply-by-31 scheme, so objects that equals treats as equal also
        // hash alike.
        temp = Double.doubleToLongBits( deadlineRed );
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits( deadlineYellow );
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits( escalationRed );
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits( escalationYellow );
        result = prime * result + (int)(temp ^ (temp >>> 32));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Comparing classes instead of using instanceof means an instance of a subclass never
        // equals a ThresholdValues.
        if( getClass() != obj.getClass() )
            return false;
        ThresholdValues other = (ThresholdValues)obj;
        // Comparing bits rather than using == makes NaN equal to NaN and keeps 0.0 and -0.0 apart,
        // which matches how hashCode treats them.
        if( Double.doubleToLongBits( deadlineRed ) != Double.doubleToLongBits( other.deadlineRed ) )
            return false;
        if( Double.doubleToLongBits( deadlineYellow ) != Double.doubleToLongBits( other.deadlineYellow ) )
            return false;
        if( Double.doubleToLongBits( escalationRed ) != Double.doubleToLongBits( other.escalationRed ) )
            return false;
        if( Double.doubleToLongBits( escalationYellow ) != Double.doubleToLongBits( other.escalationYellow ) )
            return false;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "ThresholdValues [escalationRed=" + escalationRed + ", escalationYellow=" + escalationYellow
               + ", deadlineRed=" + deadlineRed + ", deadlineYellow=" + deadlineYellow + "]";
    }

}
