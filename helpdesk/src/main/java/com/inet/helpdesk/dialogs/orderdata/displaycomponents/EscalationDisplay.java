package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Provides information about the current phase of the escalation depending on the
 * current real system time.
 * 
 */

public class EscalationDisplay implements Comparable<EscalationDisplay>, TimelineImageDisplay {

    /**
     * image resource names corresponding to the image values, which may be
     * provided by implementations of this class. Order of the array elements
     * must correspond to the image key values (so that these can be used as
     * array index).
     */
    public static final String[] ESCALATION_IMAGES = new String[] { 
                                                                   null, "eskalation_gruen_16.gif",  //$NON-NLS-2$
                                                                   "eskalation_gelb_16.gif", //$NON-NLS-2$
                                                                   "eskalation_rot_16.gif", //$NON-NLS-2$
                                                                   "iconachtung.gif" }; //$NON-NLS-1$

    /**
     * Key 0 pairs with the null entry of ESCALATION_IMAGES, so this state has no image name.
     */
    protected static final int NO_ESCALATION_SET = 0;

    /**
     * An escalation date is set, but no threshold has been reached yet.
     */
    protected static final int ESCALATION_POSSIBLE_STATE = 1;

    protected static final int ATTENTION_ESCALATION_STATE = 2;

    protected static final int CRITICAL_ESCALATION_STATE = 3;

    protected static final int DEFINITION_PROBLEM = 4;

    /**
     * Holds the date of the last modification of the order.
     */
    private Timestamp lastChange;

    private long timeSwitchWhenYellowEscalationPhaseStarts;

    private long timeSwitchWhenRedEscalationPhaseStarts;

    private Timestamp escalationDate;

    private int ticketId;

    private boolean calculationDataNeeded;

    private GeneralFormattingInformation generalInfos;

    private int lastCalled;

    /**
     * Constructs an empty <code>EscalationDisplay</code> without formatting information and ticket id.
     */
    public EscalationDisplay() {
    }

    /**
     * Constructs a <code>EscalationDisplay</code>.
     * 
     * @param generalInfos General informations about formatting, for example the current system time.
     * @param ticketId The id of the ticket, this object is for
     */
    public EscalationDisplay( GeneralFormattingInformation generalInfos, int ticketId ) {
        this.generalInfos = generalInfos;
        this.ticketId = ticketId;
    }

    /**
     * Sets the value of the last change timestamp.
     * 
     * @param lastChanged the last change timestamp to set
     */
    public void setLastChanged( Timestamp lastChanged ) {
        // A null last change clears the escalation date and both thresholds, and stops threshold
        // requests. The next non-null timestamp requests them again.
        if( lastChanged == null )
        {
            escalationDate = null;
            lastChange = null;
            calculationDataNeeded = false;
            timeSwitchWhenYellowEscalationPhaseStarts = 0;
            timeSwitchWhenRedEscalationPhaseStarts = 0;
        }
        else
        {
            // Only a strictly newer change triggers recalculation. An equal or older timestamp is
            // ignored.
            if( ( lastChange == null ) || lastChange.before( lastChanged ) )
            {
                lastChange = lastChanged;
                calculationDataNeeded = true;
            }
        }

    }

    /**
     * Compares two <code>EscalationDisplay</code> objects by their image keys.
     * 
     * @param other The EscalationDisplay object to compare to
     */
    public int compareTo( EscalationDisplay other ) {
        // Keys range from 0 to 4, so the difference cannot overflow.
        return this.getImageKey() - other.getImageKey();
    }

    public int getImageKey() {
        if( escalationDate != null )
        {
            // An escalation date later than the ticket's deadline is a definition problem. This
            // applies only while that deadline is not shown as expired.
            DeadlineDisplay dedlineData = generalInfos.getDeadlineInformations( ticketId );
            if( ( dedlineData != null ) && ( dedlineData.getImageKey() != DeadlineDisplay.IMAGE_KEY_DEALINE_EXPIRED )
                    && ( dedlineData.getDeadline() != null ) && dedlineData.getDeadline().before( escalationDate ) )
            {
                lastCalled = DEFINITION_PROBLEM;
            }
            else if( timeSwitchWhenRedEscalationPhaseStarts > 0 && timeSwitchWhenRedEscalationPhaseStarts < generalInfos.getCurrentFormattingTime() )
            {
                lastCalled = CRITICAL_ESCALATION_STATE;
            }
            else if( timeSwitchWhenYellowEscalationPhaseStarts > 0 && timeSwitchWhenYellowEscalationPhaseStarts < generalInfos.getCurrentFormattingTime() )
            {
                lastCalled = ATTENTION_ESCALATION_STATE;
            }
            else
            {
                lastCalled = ESCALATION_POSSIBLE_STATE;
            }
        }
        else
        {
            // Without an escalation date the key is 0, whatever thresholds are stored.
            lastCalled = NO_ESCALATION_SET;
        }

        return lastCalled;
    }

    /**
     * Gives the escalation value.
     * 
     * @return the escalationDate
     */
    public Date getEscalationDate() {
        return escalationDate;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#timelineDataNeeded()
     */
    public boolean timelineDataNeeded() {

        return calculationDataNeeded;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#timelineMetaDataChanged()
     */
    public void timelineMetaDataChanged() {

        calculationDataNeeded = true;

    }

    /**
     * Gives the <code>EscalationDisplay</code> object the escalation value for calculation of 
     * the escalation state.
     * 
     * @param eskalation Date of the times up (the order is overdue)
     */
    public void setEscalation( long eskalation ) {

        // Setting the escalation leaves calculationDataNeeded unchanged. Only setThresholdValues
        // and markInvalid clear it.
        escalationDate = new Timestamp( eskalation );

    }

    /**
     * After this, getImageKey reports NO_ESCALATION_SET. No thresholds are requested until the
     * metadata changes or a newer last change arrives.
     */
    protected void markInvalid() {

        escalationDate = null;
        calculationDataNeeded = false;

    }

    /**
     * Provides the <code>EscalationDisplay</code> with its threshold values for the calculation of the current
     * phase of the state.
     * 
     * @param yellowLine The timestamp, when the yellow escalation phase starts
     * @param redLine The timestamp, when the red escalation phase starts
     */
    public void setThresholdValues( long yellowLine, long redLine ) {

        // Unlike DeadlineDisplay, the new values overwrite the old ones with no change tracking.
        calculationDataNeeded = false;
        timeSwitchWhenYellowEscalationPhaseStarts = yellowLine;
        timeSwitchWhenRedEscalationPhaseStarts = redLine;

    }

    public int getTicketId() {

        return ticketId;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineImageDisplay#getLastRequestedKey()
     */
    public int getLastRequestedKey() {
        return lastCalled;
    }

}
