package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import java.sql.Timestamp;

/**
 * Provides information about the current phase of the deadline dependin on the
 * current real system time.
 */
public class DeadlineDisplay
    implements Comparable<DeadlineDisplay>, TimelineImageDisplay
{
    /**
     * Image resource names corresponding to the image values, which may be
     * provided by implementations of this class. Order of the array elements
     * must correspond to the image key values (so that these can be used as
     * array index).
     */
    public static final String[] DEADLINE_IMAGES = {
                                                    null, "deadline_gruen_16.gif", "deadline_yellow_16.gif",
                                                    "deadline_red_16.gif", "deadline_bomb_16.gif"};

    /**
     * Key 0 pairs with the null entry of DEADLINE_IMAGES, so this state has no image name.
     */
    protected static final int IMAGE_KEY_NO_THRESHOLD_SET = 0;

    protected static final int IMAGE_KEY_DEALINE_SET = 1;

    protected static final int IMAGE_KEY_DEALINE_ATTENTION = 2;

    protected static final int IMAGE_KEY_DEALINE_CRITICAL = 3;

    /**
     * Used when the deadline has passed for an active ticket or has failed for an inactive ticket.
     */
    protected static final int IMAGE_KEY_DEALINE_EXPIRED = 4;

    private boolean checkChanges;

    private boolean calculationDataNeeded = true;

    private boolean deadlineFailed = false;

    private boolean isActive = true;

    private int ticketId;

    private int calcBaseResourceId;

    private long timeSwitchWhenYellowDeadlinePhaseStarts = 0;

    private long timeSwitchWhenRedDeadlinePhaseStarts = 0;

    private GeneralFormattingInformation generalInfos;

    private Timestamp deadline;

    private int lastCalled;

    /**
     * Constructs a <code>DeadlineDisplay</code>.
     * 
     * @param generalInfos General informations about formatting, for example the current system time.
     * @param ticketId The id of the ticket, this object is for
     * @param calcBaseResourceId The id of the resource the calculation is based on
     */
    public DeadlineDisplay( GeneralFormattingInformation generalInfos, int ticketId, int calcBaseResourceId )
    {

        this.generalInfos = generalInfos;
        this.ticketId = ticketId;
        this.calcBaseResourceId = calcBaseResourceId;

    }

    /**
     * Constructs an empty <code>DeadlineDisplay</code> without formatting information and ticket id.
     */
    public DeadlineDisplay()
    {

    }

    /**
     * Sets the deadline value. If the deadline or the resource changed and the deadline is not yet expired,
     * new threshold values are requested.
     * 
     * @param deadline Date of the times up (the ticket is overdue)
     * @param currentResourceId The id of the resource the calculation is based on
     */
    public void setDeadlineValue( Timestamp deadline, int currentResourceId )
    {

        // A null deadline only switches off change checking and keeps the previous deadline.
        // getImageKey reads the stored deadline, so a non-null deadline must have been set before
        // it is called.
        if( deadline == null )
        {
            this.checkChanges = false;
        }
        else if( !deadline.equals( this.deadline ) || currentResourceId != calcBaseResourceId )
        {
            this.deadline = deadline;
            long time = deadline.getTime();
            // A deadline that has already passed needs no new thresholds, so calculationDataNeeded
            // is left as it is.
            if( time < generalInfos.getCurrentFormattingTime() )
            {
                this.checkChanges = false;
            }
            else
            {
                this.calculationDataNeeded = true;
                this.checkChanges = true;
            }
            // The resource is stored in both branches. A repeated call with the same deadline and
            // resource then changes nothing.
            this.calcBaseResourceId = currentResourceId;
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#timelineDataNeeded()
     */
    public boolean timelineDataNeeded()
    {

        // Thresholds are never requested for a failed deadline or for one that has already passed,
        // even after timelineMetaDataChanged.
        if( deadlineFailed || ( calculationDataNeeded && deadline != null && deadline.getTime() < generalInfos.getCurrentFormattingTime() ) )
        {
            return false;
        }

        return calculationDataNeeded;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#timelineMetaDataChanged()
     */
    public void timelineMetaDataChanged()
    {

        calculationDataNeeded = true;
    }

    /**
     * Provides the <code>DeadlineDisplay</code> with its threshold values for the calculation of the current phase
     * of the state.
     * 
     * @param yellowLine The timestamp, when the yellow deadline phase starts
     * @param redLine The timestamp, when the red deadline phase starts
     */
    public void setThresholdValues( long yellowLine, long redLine )
    {

        calculationDataNeeded = false;
        // Once set, checkChanges stays set here. It is only raised when a threshold actually
        // moved; the same yellow and red values as before leave it unchanged.
        checkChanges = checkChanges || timeSwitchWhenYellowDeadlinePhaseStarts != yellowLine
                || timeSwitchWhenRedDeadlinePhaseStarts != redLine;
        timeSwitchWhenYellowDeadlinePhaseStarts = yellowLine;
        timeSwitchWhenRedDeadlinePhaseStarts = redLine;
    }

    public int getTicketId()
    {

        return ticketId;
    }

    /**
     * Compares two <code>DeadlineDisplay</code> objects by their image keys.
     * 
     * @param other The DeadlineDisplay object to compare to
     * @return Comparison of image keys, which is equivalent to a comparison of the deadline states
     */
    public int compareTo( DeadlineDisplay other )
    {

        // Keys range from 0 to 4, so the difference cannot overflow. An expired deadline (4) sorts
        // after a critical one (3).
        return this.getImageKey() - other.getImageKey();
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#getImageKey()
     */
    public int getImageKey()
    {

        // Expiry takes precedence over all thresholds. An inactive ticket whose deadline has
        // passed but not failed falls through to the threshold checks.
        if( ( isActive && deadline.getTime() < generalInfos.getCurrentFormattingTime() ) || ( deadlineFailed && !isActive ) )
        {

            checkChanges = false;

            lastCalled = IMAGE_KEY_DEALINE_EXPIRED;

        }
        else if( timeSwitchWhenRedDeadlinePhaseStarts == -1 )
        {
            lastCalled = IMAGE_KEY_NO_THRESHOLD_SET;
        }
        else if( timeSwitchWhenRedDeadlinePhaseStarts > 0
                && timeSwitchWhenRedDeadlinePhaseStarts < generalInfos.getCurrentFormattingTime() )
        {

            lastCalled = IMAGE_KEY_DEALINE_CRITICAL;

        }
        else if( timeSwitchWhenYellowDeadlinePhaseStarts > 0
                && timeSwitchWhenYellowDeadlinePhaseStarts < generalInfos.getCurrentFormattingTime() )
        {

            lastCalled = IMAGE_KEY_DEALINE_ATTENTION;

        }
        else
        {
            lastCalled = IMAGE_KEY_DEALINE_SET;
        }
        // The key is kept so getLastRequestedKey can return it without recalculating.
        return lastCalled;
    }

    public void setDeadlineFailed( boolean deadlineFailed )
    {
        this.deadlineFailed = deadlineFailed;
    }

    public void setActive( boolean isActive )
    {
        this.isActive = isActive;
    }

    /**
     * Returns the value of the deadline Timestamp.
     * 
     * @return the deadline
     */
    protected Timestamp getDeadline()
    {
        return deadline;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#getLastRequestedKey()
     */
    public int getLastRequestedKey()
    {
        return lastCalled;
    }

}
